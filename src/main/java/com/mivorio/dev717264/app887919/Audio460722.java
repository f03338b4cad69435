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
import android.text.TextUtils;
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
 * Acts as the listener for playlist row taps and row context menus handed to PlaylistAdapter, and
 * as the click listener for every transport button wired in onCreate, so all user actions funnel
 * into onItemClick, onCreateItemContextMenu, onContextItemSelected and onClick.
 */
public class Audio460722 extends MivorioActivity
    implements
PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener
{
    /** The index used to look up the app name */
    int trackIndex = -1;

    /** The receiver for ringtone setting broadcasts from SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Sound type waiting on the write-settings screen or the storage permission: 1 ringtone, 2
     * notification, 3 alarm, -1 none. The same number is passed as the permission request code,
     * which is why onRequestPermissionsResult switches on 1, 2 and 3.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; it is reset to -1 together with
     * pendingType whenever the flow completes, is refused or is cancelled.
     */
    private int pendingIndex = -1;

    /**
     * These four flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again, so clearing one both hides the entry and makes a
     * selection of it do nothing.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share item of the options menu: when true it is forced into the action bar with
     * a share icon, when false onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /** The local broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** The playlist manager receiver */
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;

    /** The current status message */
    private String statusText;

    /** The display rotation */
    private int displayRotation = -1;

    /** Information about the selected track */
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text shown by the track info dialog (id 2). They are filled
     * by the metadata listener or showTrackInfoDialog, written to the saved state bundle, and read
     * back by onPrepareDialog, where a null or empty value hides that section's heading, rule and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView; onSaveInstanceState captures it while the
     * dialog is showing and onPrepareDialog reapplies it, so a rotation keeps the reading
     * position. It is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to start the lookup, and a null value there makes the progress dialog remove
     * itself. It is saved as a parcelable, so a restart with the progress dialog open starts the
     * lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog is open; cleared by its OK button and by cancelling. onCreate
     * also uses it to choose a zero maximum age when loading the playlist file.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup returned TrackMetadata.empty(). hasNewHtml
     * compares against it, so asking again for that same stream shows empty info at once instead
     * of starting another StreamInfoTask.
     */
    volatile String lastBadHtml;

    /** The playlist */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded through
     * the playlist manager; it decides whether onRestart reloads and onStop saves the playlist
     * file, and it is kept across restarts in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu when true; when false onCreateOptionsMenu removes
     * the item and clears refreshItem.
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;

    /** The items list view */
    protected RecyclerView recyclerView;
    /**
     * Shared with saveListPosition and restoreListPosition, which persist and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and the service consumes it and
     * resets it to -1, so the requested track is started at most once.
     */
    private int autoPlayTrack = -1;

    /** The player type from the podcast preferences */
    private PlayerType playerType = PlayerType.STREAM;

    /** Indicates that the refresh icon should start spinning when ready */
    private boolean startProgressWhenReady;
    /** The refresh item */
    private MenuItem refreshItem;
    /** Start the refresh spinner */
    private void startRefreshSpinner() {
        // When the options menu has not been created yet refreshItem is null, so the request is
        // parked in startProgressWhenReady and onCreateOptionsMenu replays it; the flag is also
        // saved in the instance state so a rotation during expansion keeps the spinner.
        boolean startWhenReady = true;
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what shows the spinner; collapsing it in
            // stopRefreshSpinner hides it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }
    /** Stop the refresh spinner */
    private void stopRefreshSpinner() {
        // The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does
        // not restart a spinner that was already stopped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /** The audio service, once bound */
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks that
     * bindService has been called. onStart checks both to avoid binding twice, and onStop unbinds
     * when either is set, since a connection may still be pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Receives the AudioService binding. On connect it refreshes the controls, restarts the
     * paused-time blink when the service is paused on this playlist, aligns the service playlist
     * with the activity playlist, consumes any pending auto-play request and repaints the shuffle
     * and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the cast assumes the bound service is
            // an AudioService.
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are aligned, so the seek bar and buttons
            // reflect whatever the service is already doing.
            refreshPlayerControls();

            // If the service is paused on this playlist, blink the current time
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If we're bound to the audio service and there's a playlist set, make sure
            // the audio service playlist and the activity playlist show the same tracks
            if (playlist != null && audioService != null) {
                // Three cases: a service with no tracks gets this playlist without auto-play; a
                // service already holding the same playlist is kept, and the activity adopts the
                // service's instance so its current index and state show in the list; a service
                // playing some other playlist is left untouched.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // After this assignment the activity and the service share one Playlist
                    // object, so index changes made on either side are seen by both.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // The launch intent's track plays only when the service is stopped, or paused on a
                // different playlist, so a track already playing from this list is not restarted;
                // the request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the persisted modes from preferences; the playlist or service
            // values are used only when no preferences object is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /** The audio cache service, once bound */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Receives the AudioCacheService binding. It points the cache service at the audio_cache.dat
     * store, merges and deletes the Audio460722_cache.dat store, then starts CacheSyncTask, which
     * needs audioCacheService to be set and therefore cannot start before this callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460722_cache.dat");
            // A new task is created on every connection; onStop cancels it and drops the reference
            // so a later bind starts a fresh one.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both service fields through this reference rather
            // than through the outer instance.
            cacheTask.activity = Audio460722.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // playlistLoader is cleared whenever the cache service disconnects.
            playlistLoader = null;
        }
    };

    // Toast
    private Toast toast = null;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so its state is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are allowed.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    // Colors
    private int backgroundColor;
    /**
     * Starting icon and indicator colors, used until applyThemeColors replaces them from the
     * toolbar theme or the colors passed to applyColors.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;

    /** Runs the seek bar */
    private SeekBar seekBar;

    /** The time and title views */
    private TextView currentTimeView;
    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * found again after a restart.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;

    /** The play and pause buttons */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks change dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /** The AsyncTask to sync the cache service with the activity playlist */
    private CacheSyncTask cacheTask;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460722_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Row taps play the tapped track through playTrackAt; negative positions, such as
     * RecyclerView.NO_POSITION for a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio460722_activity_title);
    }

    /**
     * A background of -1 leaves the controls bar color unchanged; the icon color goes to
     * applyThemeColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int background, int icons) {
        if (background != -1) {
            this.backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(icons);
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, reads the auto-play extra on
     * a fresh start, and then either asks the playlist manager for the playlist or builds it from
     * resource arrays. Colors are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460722_activity_title);

        // The stub is inflated with the music_controls layout; with an inflated id of NO_ID the
        // inflated root keeps the id from its own layout. When the stub is not found, the lookups
        // below still run and each one tolerates a missing view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them on
        // every state change; every transport button routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list items have a fixed size
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A single vertical LinearLayoutManager is kept in a field so saveListPosition and
        // restoreListPosition can read and set the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // trackIndex is filled only once per instance, from the theme id, and is later passed to
        // AppTheme.getAppName to build fallback share text.
        if (this.trackIndex == -1) {
            this.trackIndex = AppTheme.getThemeId(this);
        }

        // recentLoad becomes true when the restored state had the info dialog open or a lookup
        // pending; in that case the playlist file is requested with a maximum age of 0 instead of
        // a day.
        boolean recentLoad = false;
        // Restore state on activity restart
        if (savedInstanceState != null) {
            // Every key read here must match the one written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            recentLoad = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                recentLoad = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status text is shown again at once so a message in the title bar survives
            // rotation.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The spinner flag restored here is replayed by onCreateOptionsMenu when the menu is
            // built.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after a restore autoPlayTrack stays -1, so
        // a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is cleared on every creation.
        this.autoPlayPending = false;

        // When the manager is idle, this instance picks the source; when it is already loading or
        // expanding, no new request is sent and the result arrives later as a broadcast to
        // PlaylistManagerReceiver.
        if (!Audio460722_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for an expandable playlist; remember for restart
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460722_track_types, R.array.Audio460722_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A fresh launch passes one day; a
                // restore with the info dialog open or a lookup pending passes 0.
                long maxAge = !this.showingTrackInfo && !recentLoad ? 86400000L : 0L;
                this.loadPlaylistFile(maxAge);
            } else {
                // Build list from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460722/playlist_159";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460722_track_files, R.array.Audio460722_track_titles, R.array.Audio460722_track_descriptions, R.array.Audio460722_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag was not restored from a bundle, so it is
            // recomputed here to decide whether the refresh action is needed.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460722_track_types, R.array.Audio460722_track_files);
            }
            // If an expansion is already under way, the spinner is started so it matches the work
            // that PLAYLIST_EXPANDED or an ERROR_EXPANDING status will later end.
            if (Audio460722_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Colors are applied after the controls are inflated so findViewById reaches every button
        // and text view; -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Delegates to the shared static AdGate with the key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        boolean splash = adHelper.isAllowed(this, "none");
        return splash;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class reloads, the banner is loaded again into this layout's contentAdLayout
     * container.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. When writing is
     * now allowed and a request is pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id encodes the action and the item id encodes the playlist position, and
     * onContextItemSelected decodes both. Groups 1 to 3 are the same numbers used for pendingType
     * and the permission request codes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, as reported by
            // hasCellular.
            if (ringtoneMenuEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Group 4 shares a text description of the track, not the audio file.
            if (this.shareMenuEnabled) {
                // Add the menu item for share action with this track
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into the action and the item id into the playlist position. Each
     * handled group returns true; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // This local shadows the trackIndex field; within this method it is the playlist position
        // carried in the item id.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Cases 1 to 3 differ only in the sound type. When write-settings access is
                // already granted the flow goes straight to the storage permission step; otherwise
                // the user is asked to open the system settings screen and the flow resumes in
                // onActivityResult.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                // Builds a plain-text ACTION_SEND intent from describeTrack; an empty description
                // falls back to the listening_to string with the app name. A missing item or
                // playlist shows an error toast and no intent is sent.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        // Create the Intent for sharing this track via other apps
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppTheme.getAppName(this, this.trackIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Start the activity for sharing
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the track and shows the progress dialog; onPrepareDialog for id 3 picks
                // the track up and starts the metadata lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Get track info for display later
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download only for downloadable items that are not live streams; with no
                // bound cache service the request goes as a DOWNLOAD intent with auto-play off,
                // which starts the service.
                case 12:
                    // Download a cacheable track
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Downloads the track and plays it when the download completes. A PLAY intent for
                // AudioService carries the position, playlist id, manager prefix, optional title
                // and a pending intent that reloads the saved playlist file, so the service can
                // rebuild the playlist if this activity is gone.
                case 11:
                    // Download a cacheable track and play it
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise match an existing one instead of creating a new one.
                            final int downloadRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            // The intent that starts playback once the download completes
                            Intent audioIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460722_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            // Lets the player service load the saved playlist
                            Intent loadPlaylistIntent = Audio460722_PlaylistManager.buildLoadIntent(this, "Audio460722_playlist.json");
                            PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                            // Build the pending intent to be used when the download completes
                            PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, audioIntent, 0);

                            // The pending intent goes straight to the bound cache service, or
                            // rides in a DOWNLOAD intent with auto-play on when the service is not
                            // bound.
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start the cache service with the cacheable URL and the pending intent
                                    final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                this.getEventName();
                                this.getString(R.string.Audio460722_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    // Cancel a cache download
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the selected track.
                case 14:
                case 15:
                    // Play a track
                    this.playTrackAt(trackIndex);
                    this.getEventName();
                    this.getString(R.string.Audio460722_activity_title);
                    break;
                // Pause applies only when this row is the current track of the playlist the
                // service is playing; otherwise nothing is sent. startPosition and auto-play are
                // reset before the action goes out.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause: it applies only to the current track of the
                // playlist the service is playing.
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // For the current track of the service's playlist this seeks back to 0 and sets
                // the cached size to 0; for any other track only the cached size is set to 0, and
                // only when the cache service is bound. The list redraws only when something
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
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
                // Deletes the cached copy through the bound service or, if not bound, through a
                // DELETE intent that starts the cache service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group reaches this return, including cases whose feature flag was off
            // and did nothing.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Managed dialogs: showDialog creates each id once and reuses it until removeDialog, and
     * onPrepareDialog refreshes it every time it is shown. Id 3 is the indeterminate progress
     * dialog and id 2 the track info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the pending
                // track and removes the dialog so the next showDialog(3) builds a fresh one. With
                // no task running, the listener does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onSaveInstanceState
                                // and onCreate from treating the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2 it fills the info dialog from the trackInfo fields, showing each section only when
     * it has text. For id 3 it starts the metadata lookup for pendingTrackItem, or removes the
     * progress dialog when there is nothing to look up.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dynamically update the track info dialog
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            // Each lookup tolerates a missing view, so a layout without some section still shows
            // the rest.
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title falls back to the track_has_no_title string, so the title
                // line always shows something.
                String trackTitle = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(trackTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, channel status and description each follow the same rule:
            // non-empty text shows the heading, the rule and the text, while null or empty hides
            // all three.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // The shoutcast section holds the channel status lines that showTrackInfoDialog builds
            // for live streams; file tracks set it to an empty string, which hides it.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The restore is posted so it runs after layout, when the ScrollView knows its
                    // content height; scrolling before layout would clamp the offset to 0.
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
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // The track is copied into a final local because the listeners below run later and the
            // field is cleared before they finish.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Start loading the track info
                if (trackItem.type.isLiveStream()) {
                    // Live streams query stream info unless this URI is the one that last returned
                    // nothing, in which case the dialog opens at once with empty info.
                    if (this.hasNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                // Comparing by identity with TrackMetadata.empty() detects a
                                // failed lookup; the URI is recorded so the next request for the
                                // same stream skips the query.
                                if (info == TrackMetadata.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfoDialog(trackItem, info);
                            }
                        };

                        StreamInfoTask loader = new StreamInfoTask(listener);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{trackItem.uri});
                    } else {
                        // Repeated request for a stream that already failed: empty info gives a
                        // dialog with only the title and description.
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // File and remote tracks read tag metadata. The listener takes title, album,
                    // artist and year and posts the dialog swap to the handler, so the progress
                    // dialog is removed and the info dialog shown on the UI thread.
                    this.pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            final String title = metadata.getSongTitle();
                            final String album = metadata.album;
                            final String artist = metadata.artist;
                            final String year = metadata.year;
                            // The task and pending track are cleared before the post, so a state
                            // save in between does not record a lookup still in progress.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A missing or empty tag title falls back to the playlist
                                        // item's title; the channel section is emptied because it
                                        // applies only to live streams.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks open a file descriptor inside the app's assets; the path is the
                    // playlist folder, or Audio460722/playlist_159 when there is no playlist,
                    // joined to the item URI. Example: folder Audio460722/playlist_159 and URI
                    // a.mp3 give Audio460722/playlist_159/a.mp3.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : "Audio460722/playlist_159";
                            // An empty or null folder leaves the URI as the whole asset path.
                            if (assetFolder != null && !"".equals(assetFolder)) fileName = assetFolder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // dialog opens with empty info rather than leaving the progress dialog
                            // up.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is looked up by its URI in RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);

                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending track, as after a restore that saved none, the progress dialog
                // removes itself; the removal is posted so it runs after this prepare call
                // returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the share action if share is not enabled
        if (this.shareActionEnabled) {
            // The share item is forced into the action bar and given the share icon.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh action if it is needed
        if (this.needRefreshAction) {
            // Keeping the item in a field lets startRefreshSpinner and stopRefreshSpinner reach it
            // later.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            // Clearing refreshItem makes later spinner calls only update the flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens, so the
     * check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle selection
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set the repeat selection
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode playlistMode = this.getRepeatMode();
                // Repeat defaults to the off entry; only ONE_TRACK and ALL_TRACKS map to other
                // entries.
                int modeId = R.id.repeat_mode_off;
                switch (playlistMode) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = submenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked handled stop here; anything else, including the two shuffle items which leave
     * handled false after acting, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop sends the service's stop action when the service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            // The shuffle items pass no toast text, so the mode changes silently.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes apply only while a playlist exists; without one the item goes to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The list position is saved first so restoreListPosition can bring the same row back
            // after the expanded playlist replaces the adapter's data.
            case R.id.refresh:
                saveListPosition();
                this.expandPlaylist();
                this.getEventName();
                this.getString(R.string.Audio460722_activity_title);
                handled = true;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text comes from the service when it is prepared: its now-playing text, unless
            // that is the no_track placeholder, plus the item URI for remote items. Otherwise the
            // playlist's current track is described, and if the text is still empty the app name
            // is used.
            case R.id.share: {
                // Create an intent with the current track or current playlist track,
                // depending on whether the audio service or our activity playlist is active
                String text = "";
                // A service with nothing prepared falls through to the activity playlist, if it
                // has a current index.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }

                // Falls back to listening_to with the app name found through trackIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, this.trackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Request codes 1 to 3 are the pendingType values that setSoundWithPermission passed; a grant
     * continues with setAsSound for pendingIndex and the matching RingtoneManager type. An empty
     * result array, which means the request was interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, granted or not, including codes handled
        // by the superclass.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Writes everything onCreate restores; the keys here must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is written only when a lookup is in progress; onCreate then gets null
        // back and restarts nothing.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no offset is written and onCreate restores 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists the manager's saved status decides what to do: EXPANDED expands
     * again, and SAVED reloads the file if it is no older than a day. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio460722_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the two services once, registers the three local receivers, then shows the controls in
     * their default state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service and update the UI
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services share this guard, so the cache service is bound and unbound together with
        // the audio service.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            // The START action with player type 0 goes in the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the audio service receiver
        if (this.audioStateReceiver == null) {
            // The receiver listens for the audio service's state, now-playing text, position,
            // track and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // onStop unregisters and nulls each receiver, so each onStart registers fresh
            // instances.
            this.audioStateReceiver = new AudioServiceReceiver();
            if (this.audioStateReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioStateReceiver, filter);
            }
        }

        // Connect to the set ringtone intent service receiver
        if (this.ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService: success and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Connect to the playlist manager service receiver
        if (this.playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the default disabled state at once, since the service connection is asynchronous.
        refreshPlayerControls();
    }

    /**
     * Has two display states. When the service is not playing this activity's playlist, the seek
     * bar is disabled and zeroed, the times read 0:00 and the title shows the no_track string.
     * Otherwise the seek bar takes the track's duration and position, and once-a-second progress
     * updates start while audio is playing.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the audio service is playing a track from this activity's playlist, enable seek;
            // Otherwise disable seek, and show a default state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                // The adapter is notified so rows drop any now-playing highlight from another
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                // If the audio service is prepared, set or update the seek bar range
                // and values to represent the current track
                if (audioService.isPrepared()) {
                    // The duration becomes the seek bar maximum, so progress values are positions
                    // in the same units the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is set or the
                    // status is the placeholder, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String newTitle = audioService.getNowPlayingText();
                        this.setTrackTitle(newTitle);
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the chain of one-second updates; progressUpdater schedules the next
                    // one itself while playback continues.
                    if (audioService.isPlaying()) {
                        // To start the progress updates, post a delayed call to
                        // the progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service not yet prepared on this playlist shows an enabled seek bar at 0.
                    seekBar.setProgress(0);
                }

                // Seek the audio service when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only drags by the user act. The service is sought only if it still holds
                    // this playlist, while the time label follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Hide the play button while the audio is playing
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /** Update the shuffle icon from the shuffle mode */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon in the secondary indicator color; SHUFFLE keeps the
        // current drawable and tints it with the full icon color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Turn the shuffle button off
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Turn the shuffle button on
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Update the repeat icon from the repeat mode */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon in the indicator color; ONE_TRACK switches to the repeat-one
        // icon and ALL_TRACKS back to the repeat icon, both in the full icon color.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    // Turn the repeat button off
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Turn the repeat button to repeat one track
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Turn the repeat button to repeat all tracks
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** The audio broadcast receiver */
    private AudioServiceReceiver audioStateReceiver;

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * activity's playlist, so playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react when the audio service is playing this playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title and the pause button, stops the blink
                    // and resets the seek bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A full refresh when playback starts picks up the duration and position that
                    // became known during preparation.
                    case Playing: {
                        // Update seekbar and button
                        // when buffering ends and playing starts
                        refreshPlayerControls();
                        // Playing shows the pause button, and the time stops blinking.
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped: {
                        // The seek bar is found again here because onStop may have cleared the
                        // field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows the
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each one shows its own play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the seek position, which moves the bar and the time
                // label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Only change the track title text
                // if we're not stopped, or there's no other message
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real message is shown, the new text is replaced by an empty string, which clears
                // the old message.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Change the message to an empty string
                                // to remove the prior message
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message is
                // ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** The audio cache broadcast receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The ringtone broadcast receiver */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the activity
     * playlist with the persisted modes, are aligned with the service and shown; not loaded starts
     * an expansion; an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the service should receive the new playlist is decided before the activity
            // playlist is replaced, so it compares against the playlist shown so far.
            boolean replaceCurrentPlaylist = false;
            if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only replace the audio service playlist if it has none or the same one
                if (audioService != null) {
                    // The service's playlist is replaced only when it has none or holds the same
                    // playlist, so playback of a different list is not taken over.
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        replaceCurrentPlaylist = true;
                    }
                }
                // Keep the repeat and shuffle modes the system settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results over through its static current playlist rather than
                // in the broadcast.
                Playlist audioPlaylist = Audio460722_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the audio service playlist has the same values as the active playlist
                    syncPlaylist(playlist);
                    // The list, then the indicators, are refreshed from the new playlist.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylistFile();

                    // audioService is non-null here whenever the flag is true, because the flag
                    // was set only inside the non-null check above.
                    if (replaceCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // A refresh followed by the blink restart shows the service's state against
                    // the newly loaded list.
                    refreshPlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The system had no playlist file, so expand the resource array
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Make sure we don't replace the audio service playlist,
                // if it is not the same as the newly expanded playlist.
                if (audioService != null) {
                    // Same rule as for a loaded playlist: only an empty or same playlist in the
                    // service is replaced.
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
                        replaceCurrentPlaylist = true;
                    }
                }
                // Keep the repeat and shuffle modes the system settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike the loaded case, an expanded playlist is not saved here; the EXPAND
                // intent already asked the manager to save after expanding.
                Playlist audioPlaylist = Audio460722_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the audio service playlist has the same values as the active playlist
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The new playlist is handed over with startPosition reset to 0.
                    if (replaceCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide the refresh spinner
                stopRefreshSpinner();
            } else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The state is already correct, so take no action here
            } else if ("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                // stopping the spinner, and valueOf throws on an unknown name.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list position is saved on every pause so the same row comes back when the list is
     * attached again.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The metadata task is cancelled so its callbacks do not post dialogs for a destroyed
     * activity, and the blinker is stopped so its runnable stops toggling the time view.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Saves the playlist file, cancels the cache sync, unbinds both services and unregisters all
     * receivers, then drops cached views and stops the spinner, leaving onStart free to set
     * everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Update the playlist file
        if (this.playlistExpandable && !Audio460722_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is still saving or expanding, so two writes of
            // the playlist file do not overlap.
            this.savePlaylistFile();
        }

        // Cancel the audio cache sync task, if there is one active
        if (this.cacheTask != null) {
            // The sync loops check isCancelled between tracks, so a cancelled task stops at the
            // next track and skips its list refresh.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both connections are unbound under the same guard that bound them; the flags are cleared
        // so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(audioConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioStateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioStateReceiver);
            this.audioStateReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These two views are cleared so refreshPlayerControls and setTrackTitle look them up
        // again, and so progressUpdater's null check ends its chain.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a later menu does not start a spinner on its own.
        this.stopRefreshSpinner();
    }

    /**
     * -1 asks for the toolbar theme's text color as the icon color; any other value is used as
     * given. The indicator color is the theme's secondary color derived from the icon color, or
     * the icon color itself when the activity has no toolbar theme. Main buttons and texts get the
     * icon color, the shuffle and repeat indicators the indicator color.
     */
    private void applyThemeColors(int colors) {
        // If the toolbar_theme attribute is missing, -1 leaves the icon color at its previous
        // value.
        if (colors == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colors = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = colors;
            }
        } else {
            iconColor = colors;
        }
        // The indicator color starts equal to the icon color and changes only when a toolbar theme
        // exists.
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title color
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        // Set the prev and next images colors
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // These starting indicator tints are later replaced by updateShuffleIcon and
        // updateRepeatIcon according to the active mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    // Menu and actions

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and plays its current index. Pause and stop send
        // the service actions. Previous and next drive the service only while it holds this
        // playlist and otherwise just move the list's current index. The shuffle button toggles
        // shuffle, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
        // with a toast.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service takes this playlist before the PLAY intent goes out, so the
                    // index below refers to this list; with no playlist the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    this.getEventName();
                    this.getString(R.string.Audio460722_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another playlist, previous and next only move the
                // highlighted row without starting playback; with no playlist they show an error
                // toast.
                if (isPlayingThisPlaylist()) {
                    // Previous track
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    // Previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Next track
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    // Next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: from ONE_TRACK one tap sets ALL_TRACKS and shows the
                // repeating_all_songs toast.
                Playlist.RepeatMode playlistMode = this.getRepeatMode();
                switch (playlistMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Playlist

    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
        // Clears the lookup state, then on the UI thread swaps the progress dialog for the info
        // dialog. With real stream metadata the title gains the current song after a blank line,
        // and the channel section lists online or offline status, current and unique listeners,
        // peak listeners, maximum listeners and bitrate; empty metadata shows only the title and
        // description.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Each channel line ends with the system line separator except the last, the
                    // bitrate line.
                    String channelLine = "";
                    String newLine = System.getProperty("line.separator");
                    if (info != null && info != TrackMetadata.empty()) {
                        TrackMetadata trackInfo = info;
                        // Example: item title Radio with song title Tune gives Radio, then an
                        // empty line, then Tune.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline string; any other value selects
                        // online.
                        channelLine = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        String currentListenersStr = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                        String peakListenersStr = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
                        String maxListenersStr = getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
                        String bitrateStr = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        channelLine = channelLine + currentListenersStr + peakListenersStr + maxListenersStr + bitrateStr;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared because stream metadata does not fill
                    // them, which hides those sections.
                    trackInfoShoutcast = channelLine;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the track info dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter once, with this activity as context and both listeners, and afterwards
     * only swaps its playlist. It then restores the scroll position and consumes a pending
     * auto-play request when the service is bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // Load the recycler view with its playlist adapter
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460722);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved position is restored after every swap, so a refresh keeps the user's place.
        this.restoreListPosition();

        // If an autoplay is pending after refreshing the list
        // with a new playlist, then play the requested track
        if (this.playlist != null && this.audioService != null) {
            // The condition reads as stopped, or paused on a different playlist, because && binds
            // tighter than ||; a service already playing this list is left alone. The request is
            // consumed either way.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                // The pending flag starts the first track under the same condition.
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * PLAYLIST_MODE stores the ShuffleMode constant name, defaulting to SEQUENTIAL; valueOf throws
     * if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * REPEAT_MODE stores the RepeatMode constant name, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The persisted value wins. The playlist's mode, then the service's, then SEQUENTIAL are used
     * only when loadShuffleMode returns null, which happens only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same fallback order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else{
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads listIndex from the activity's own preferences and scrolls there; with nothing saved it
     * scrolls to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its player state name and
     * current index. commit writes synchronously, so the values are on disk before the activity
     * goes on.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Remember the list position
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no row is fully visible, the position is stored as 0.
            if (itemPosition == RecyclerView.NO_POSITION) itemPosition = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        // The current index is stored as returned, so -1 is written when no track
                        // is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns audio_event: the type string lowercased with _event appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into the playlist file and
     * starts the spinner; the result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Use the playlist manager to expand the playlist from the resource arrays
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460722_PlaylistManager.class);

        // The manager's current playlist is set first to one carrying only the name, source, modes
        // and owner; no tracks are added here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460722/playlist_159";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio460722_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource ids are the same parallel arrays used for the synchronous build in
        // onCreate.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460722_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460722_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460722_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460722_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460722_playlist.json");
        // Saving after expansion is why PLAYLIST_EXPANDED does not call savePlaylistFile.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshSpinner();
    }

    /**
     * The maximum age is passed through to the manager; the outcome comes back as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistFile(long maxPlaylistAgeMillis) {
        // Use the playlist manager to read the playlist file
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.LOAD", null, this, Audio460722_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460722_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        this.startService(intent);
    }

    /**
     * The intent carries only the file name, so the activity playlist is registered with the
     * manager as its current playlist before the SAVE request is sent.
     */
    private void savePlaylistFile() {
        // Use the playlist manager to write the playlist file
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460722.PlaylistManager.action.SAVE", null, this, Audio460722_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460722_playlist.json");
        Audio460722_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Play and pause

    private void playTrackAt(int position) {
        // The current index is moved even when no service is bound, so the row highlight follows
        // the tap.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter; a null item, from a missing adapter or a position it
        // does not have, stops here without starting playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            // Without a service reference only the index changes. With one, the service takes this
            // playlist, auto-play is turned off and a PLAY intent with the position is started.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                this.startService(intent);

                // Set up the UI when the bind completes
                this.trackTitleView = null;
                // The cached title view is cleared first. If the connection was lost, the same
                // intent is used to bind again and onServiceConnected updates the controls; when
                // bound, they are refreshed at once.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Otherwise refresh the view state immediately
                    this.refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Both time setters find their view on first use and do nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the mode on the activity playlist and reshuffles it when turning shuffle on, applies
     * the same to the service playlist, updates the indicator, saves the mode and shows the toast
     * when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeText) {
        // Update the activity values
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Update the audio service
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        // The service playlist is reshuffled only when its order differs from the activity
        // playlist's; when both are the same object, as after onServiceConnected adopts it, the
        // shuffle above already applied and a second one is skipped.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (this.playlist != null) {
                    samePlaylist = audioPlaylist.hasSameOrder(this.playlist);
                }
                if (!samePlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Show the new icon state
        this.updateShuffleIcon(shuffleMode);

        // Save changes in the preferences
        SharedPreferences audioPrefs = this.getAudioPrefs();
        // The mode is saved by constant name under PLAYLIST_MODE, the key loadShuffleMode reads.
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (!TextUtils.isEmpty(shuffleModeText)) {
            this.showToast(shuffleModeText);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the activity playlist's field, then to
     * the indicator and to preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        // Save changes in the preferences
        SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (!TextUtils.isEmpty(repeatModeText)) {
            this.showToast(repeatModeText);
        }
    }

    /** Blinks the current time while playback is paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time between visible and invisible; blinkVisible starts
        // false, so the first tick hides the time. stopBlinking makes the view visible but leaves
        // the phase flag as it is.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * A single Toast is created once and reused with new text, so rapid taps update one toast
     * instead of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Records the request first, since the permission result arrives asynchronously and needs the
     * type and position. Without storage permission it shows the rationale dialog or asks
     * directly, using the type as request code; with permission it sets the sound at once and
     * clears the request.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingIndex = position;

        // Check for permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, the user confirms before the
                // permission is requested again; declining or cancelling clears the request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, 1 to 3, matching the cases in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio460722.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // Request the permission; the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Maps the menu's type numbers to RingtoneManager constants: 1 ringtone, 2 notification, 3
        // alarm; any other number only clears the request.
        switch (ringtoneType) {
            case 1: {
                this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Records the request, then asks the user to open the system screen that grants write-settings
     * access; the answer comes back through onActivityResult with code 50. Declining or cancelling
     * clears the request.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the system screen that grants the write settings permission
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app alone.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * The argument means playing: true shows pause and hides play, false does the reverse. It is
     * forced to false while the service is not on this playlist, so play shows for a list that is
     * not playing.
     */
    private void updatePlayPauseVisibility(boolean isVisible) {
        isVisible = isVisible && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the seek bar and the time label once per second while the service plays. It
     * reschedules itself only while playback continues and the seek bar is present, so pausing,
     * stopping or onStop clearing the seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // An unknown position of -1 is passed to the seek bar as is, while the
                        // label shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // If playing, schedule another update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Synchronize the state of the audio service with the activity playlist
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Aligns the service with a newly loaded or expanded playlist. If the service holds a
        // playlist that neither matches the activity playlist nor is the same playlist, nothing
        // changes. Otherwise the new playlist takes the service's current track index and player
        // state and is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // A matching playlist needs no index search; only the player state is copied.
                if (!audioPlaylist.matches(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by URI.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            // Example: the service playlist's index is -1 but its current item
                            // sits at position 4 in the new playlist, so indexOf returns 4 and
                            // that becomes the new current index.
                            trackIndex = newPlaylist.indexOf(currentTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy the audio service state
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also reaches this point and receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True while the service holds a playlist that isSamePlaylist reports as this activity's,
     * whatever the playback state; paused and stopped count.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its label string for error toasts; callers pass only the
     * three types handled here.
     */
    private String soundTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelId);
    }

    /**
     * Builds the share text: title followed by whichever of album, artist and year exist, in
     * parentheses and comma separated, plus the URI for remote items; with no title it uses the
     * URI alone. The result is wrapped in the listening_to string, and a null item gives that
     * string around an empty text.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Example: title Night, no album, artist Band, year 1999 gives Night (Band, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                message = trackTitle;
                if (item.isRemote()) {
                    // Append the track url if specified
                    String trackUrl = item.uri;
                    if (message.length() > 0) {
                        message = message + " " + trackUrl;
                    } else {
                        message = trackUrl;
                    }
                }
            } else {
                // Without a title, a null or empty URI leaves the message empty before it is
                // wrapped.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    message = item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * statusText is stored even when no title view exists, so the saved state and the placeholder
     * checks see the latest message.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }
    private void stopBlinking() {
        // Stops the blink only when the time view is known, and makes it visible again so a pause
        // cannot leave the time hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null URI or for the stream that last returned empty info; true otherwise.
     */
    private boolean hasNewHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(this.lastBadHtml);
    }

    /** Check whether the device has a phone radio,
     *  e.g., the device is not solely a WiFi device */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available, the device is treated as having a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Write-settings access became a runtime grant in API 23 (M); earlier releases need no check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Check whether the external storage is mounted */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The id is a playlist position. The checks run in order: external storage mounted, playlist
     * present, valid position, not a live stream, and a phone radio for ringtones. Passing all of
     * them starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type, and the service reports back through the SetRingtoneService broadcasts.
     */
    private void setAsSound(int id, final int ringtoneType) {
        // Check for media storage mount
        if (isStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // An invalid position gives a null item and the could_not_get_selected_item toast.
                boolean isValidIndex = playlist.isValidIndex(id);
                AudioItem trackItem = isValidIndex ? playlist.getItem(id) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent ringtoneSetIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneSetIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", trackItem);
                        ringtoneSetIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneSetIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneSetIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without mounted external storage no sound can be set, and the toast names the sound
            // type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show a confirmation dialog with the given message
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both OK and cancel, so callers switch on the button id;
        // the cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, one playlist track at a time, in the background. doInBackground returns a Boolean
     * saying whether any record changed, and onPostExecute redraws the list on the UI thread when
     * it did.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist and both
         * services through it.
         */
        Audio460722 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Check if cached files are present
            // and update the cache service state to match the player
            boolean listUpdated = false;
            // Work happens only with both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, no file check can confirm a download, so downloaded
                // records are reset below.
                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                // Check cache state and update changes
                if (activity.audioService != null) {
                    // First check if current playlist matches the activity playlist,
                    // Then get the current track and only update that track's state
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track; isCurrentTrack is only acted on together with isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks cancellation before each track, so onStop's cancel ends it
                    // at the next iteration.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        // Check cache state
                        String itemUrl = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A record marked downloaded is kept only if caching is enabled, it
                            // has a file name and the file exists; otherwise it is marked not
                            // downloaded.
                            if (cacheItem.downloaded) {
                                boolean downloaded = false;
                                if (isCachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    downloaded = file.exists();
                                }
                                if (!downloaded) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                    listUpdated = true;
                                }
                            } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the downloaded flag is settled either
                                // way: a present file sets the flag, a missing one resets the
                                // state to NONE.
                                boolean downloaded = false;
                                if (isCachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    downloaded = file.exists();
                                }
                                if (!downloaded) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                }
                                listUpdated = true;
                            }
                            // The state is read again after the updates above before deciding
                            // whether to queue or stop.
                            cacheState = cacheItem.state;
                            // Queue or stop
                            if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are queued again in the service.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A record still marked playing or streaming for a track that is
                                // not the service's current one is set to STOPPED.
                                boolean playingThisTrack = isSamePlaylist && isCurrentTrack;
                                if (!playingThisTrack) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }
                        // Update playback status
                        if (isSamePlaylist && isCurrentTrack) {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(itemUrl, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                listUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download records are checked against the
                    // files; playback states are left unchanged.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        // Check cache state
                        String itemUrl = audioItem.uri;
                        if (activity.audioCacheService.hasCacheItem(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cacheItem.downloaded) {
                                boolean downloaded = false;
                                if (isCachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    downloaded = file.exists();
                                }
                                if (!downloaded) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                    listUpdated = true;
                                }
                            } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = false;
                                if (isCachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    downloaded = file.exists();
                                }
                                if (!downloaded) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, true);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return listUpdated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when a
            // record changed and the task was not cancelled.
            final Boolean listUpdated = (Boolean) result;
            if (!isCancelled() && listUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

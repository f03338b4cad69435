/*
 * Shows a fixed list of audio tracks, taken from resource arrays, in a RecyclerView above a bar of
 * playback controls, and hands playback to a bound AudioService and downloads to a bound
 * AudioCacheService. onCreate either builds the Playlist directly or asks the
 * Audio460604_PlaylistManager service to load or expand it, and those results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers, so
 * the two methods must stay paired. Service broadcasts drive the seek bar, time labels, title and
 * play/pause buttons, but only while isPlayingThisPlaylist holds. Per-track context actions cover
 * the info dialog, setting a track as a ringtone, notification or alarm sound after permission
 * prompts, sharing, and cache downloads; shuffle and repeat modes are kept in SharedPreferences.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio460604 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    //region Members
    private static final MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    private static boolean sEnabled = true;
    /**
     * These trackInfo* strings hold the text shown in the track info dialog. setTrackInfo fills
     * them, onPrepareDialog copies them into the inflated views, and they are written to the saved
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is showing, restored through a posted scrollTo in
     * onPrepareDialog, and reset to 0 each time showTrackInfo opens new info.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before
     * showDialog(DIALOG_GETTING_INFO), and onPrepareDialog reads it to start the fetch. It is
     * parcelled into the saved state, so onCreate knows a fetch was under way; cancelling the
     * progress dialog or finishing a fetch resets it to null.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any. It is kept so the progress dialog's cancel listener and
     * onDestroy can cancel it; showTrackInfo and the error paths reset it to null once a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty. isNewBadHtml compares
     * against it, so asking again for the same stream skips the network and shows empty metadata
     * at once. The field is volatile, so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it, and onCreate also uses it to choose a max age of 0 instead of the longer one when
     * loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate then fills it from AppTheme, and the share actions use
     * it to pick the app name.
     */
    int themeIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until audioConnection reports the binder. Every use is null-checked, and onDestroy
     * clears it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether a real title is showing, and it is saved and restored across recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays need the playlist manager service, so the playlist arrives by
     * broadcast instead of being built in onCreate. It controls saving in onStop and reloading in
     * onRestart, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 once the service is available.
     * Both reset it after acting, and onCreate sets it to false.
     */
    private boolean playlistPending;
    private Playlist playlist;
    private PlaylistLoader pendingCacheItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    /**
     * Tint for the main controls, title and time labels. This is a start value until
     * applyThemeColors replaces it from the toolbar theme or from a given color.
     */
    private int controlTint = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from controlTint as the toolbar theme's secondary color.
     */
    private int controlLowTint = 0xDFFFFFFF;
    /**
     * Set by audioConnection when the AudioService connects and cleared on disconnect or in
     * onStop; together with bindRequested it keeps a second bindService call from happening.
     */
    private boolean serviceBound;
    /**
     * These flags decide which context-menu entries and which share actions are offered, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Created with the activity, so it is tied to the main looper; the metadata callbacks post
     * dialog and Toast work through it so those calls run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. refreshList or
     * onServiceConnected plays it once and then resets it to -1, so it never starts twice.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh action item, kept so showRefreshProgress and hideRefreshProgress can expand and
     * collapse its action view. It is null when the menu has not been built or the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    /**
     * Records a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu applies it later. It is saved under StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    //endregion Members

    //region Android Events
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Return path from the system write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead, and if it now passes, the stored ringtone,
     * notification or alarm request continues into the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Permission was still refused, so the stored request is dropped and cannot be
                    // replayed by a later callback.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves what is needed to rebuild the info dialog, the refresh progress and the title after
     * recreation. The pending item is saved only when a fetch is under way, and the scroll offset
     * only when the dialog is showing with its view inflated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position can only be read from the live view, so it is taken here; when the
        // dialog is hidden the key is left out and onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs when the activity comes back after being stopped. For expandable playlists it reads the
     * manager's last status: EXPANDED starts a new expansion, SAVED requests a load with a max age
     * of 86400000 ms (24 hours), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Result of the storage permission request started in setAsSoundWithPermission. The request
     * code equals the REQUEST_WRITE_EXTERNAL_STORAGE_* value, which picks the RingtoneManager type
     * for setAsSound; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }

            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Remember that we've tried and processed this.
        pendingPermissionType = -1;
        // Runs for every request code, whether granted, denied or not handled here, so a stale
        // pending request never survives the callback.
        pendingTrackIndex = -1;
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so
     * calling onStart again without onStop does not bind or register twice. refreshPlaybackUi runs
     * at the end; before the service connects it shows the empty "no track" state, and
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding so that playTrack, which may also bind, does not
        // call bindService again before the connection callback sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioService = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            audioService.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in audioConnection.onServiceConnected.
            bindService(audioService, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, which keeps registrations and unregistrations matched.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With no bound service this resets the controls to the stopped look; the real state is
        // drawn once the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields on a worker thread, so it is cancelled before
        // the services it uses are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections were bound together in onStart, so they are unbound together; both
        // flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are cleared so later updates look them up again with findViewById;
        // refreshPlaybackUi does this for the seek bar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and current track on every pause, so refreshList can restore
     * the position when the adapter is next filled.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Cancels any metadata fetch so its callback does not act on a destroyed activity, and stops
     * the blink timer before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Flags that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, and then
     * either builds the playlist at once or starts a manager load and waits for the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart and onStop use it to register and unregister the
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460604_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id it declares instead of taking a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Not null-checked; the layout set by setContentLayout must contain this RecyclerView,
        // because refreshList, playTrack and the receivers all use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; that
        // selects a max age of 0 instead of 86400000 for the playlist load below.
        boolean refreshTrackInfo;

        if (savedInstanceState != null) {
            refreshTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                refreshTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown at once, before the service connects and refreshPlaybackUi
            // can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshTrackInfo = false;
        }

        Intent intent = getIntent();

        // The launch intent is read only on a fresh start, so a rotation does not start the
        // autoplay track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;

        // If the manager is not already loading or expanding, this decides how the playlist is
        // obtained: an expandable set goes through loadPlaylist and arrives by broadcast, and any
        // other set is built here from the four resource arrays and shown at once.
        if (!Audio460604_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio460604_track_types,
                                            R.array.Audio460604_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !refreshTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the playlist in memory from the files, titles, descriptions and types
                // arrays, using the stored shuffle and repeat modes and recording this class as
                // owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460604/playlist_48";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                           R.array.Audio460604_track_files,
                           R.array.Audio460604_track_titles,
                           R.array.Audio460604_track_descriptions,
                           R.array.Audio460604_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();

                playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is already busy from an earlier instance; on a fresh start the
            // expandable flag is worked out again, and the result will arrive through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio460604_track_types,
                                                R.array.Audio460604_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio460604_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 means no explicit color, so the toolbar theme's text color is used for the controls.
        applyThemeColors(-1);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh actions, and keeps a reference to
     * the refresh item so progress can be shown in it. A progress request deferred by
     * showRefreshProgress is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The shuffle cases leave handled false, so the superclass still sees those items; the repeat
     * cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio460604_activity_title);
                handled = true;
                break;

            // Shuffle options
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat options
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The share text comes from the service when it has a prepared track, with the stream
            // URI added for remote items; otherwise it comes from the playlist's current item. For
            // example, now-playing text "Song A" from a remote item gives the listening_to text
            // for "Song A" followed by a space and the URI. If the message is still empty, the app
            // name is used.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            // Starts the service with its own stop action; the activity does not change the UI
            // itself and waits for the STATE_CHANGED broadcast.
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the managed dialogs opened with showDialog. The info dialog's inflated view is kept
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // Indeterminate progress dialog shown while metadata loads. Cancelling it cancels the
            // task and removes the dialog, so the next showDialog creates a fresh one.
            case DIALOG_GETTING_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
            }

            break;

            default: {
                result = super.onCreateDialog(id);
            }

            break;
        }

        return result;
    }

    /**
     * Called on every showDialog. For the info dialog it copies the trackInfo* fields into the
     * views; for the progress dialog it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown or hidden together, based on
                // whether the field has text; an empty or null value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied through post, so it runs after the new text
                        // has been laid out and the saved offset is reachable; it is only restored
                        // when a description is shown.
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

                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Starts the fetch for the pending item. Live streams use StreamInfoTask, asset tracks
            // use AssetInfoTask on a file descriptor, and other tracks use RemoteInfoTask. Each
            // path ends in showTrackInfo or in an error Toast that removes the progress dialog.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that already returned nothing is not asked again; empty metadata is
                    // shown straight away.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask loader = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                // Both null and the shared empty instance count as a failed fetch,
                                // and the URI is remembered so the next request for it is skipped.
                                if (info == null || info == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            // For non-stream items, empty metadata is an error: the fetch state is
                            // cleared and the error Toast is posted to the main thread instead of
                            // opening an empty dialog.
                            if (info == TrackMetadata.empty()) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            Toast.makeText(Audio460604.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets are opened as file descriptors under the playlist's folder, or under
                    // the fixed playlist name when no playlist exists. A folder "F" and URI
                    // "t.mp3" give "F/t.mp3"; an empty folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String toAssetTrack;
                            final String fromUri = item.uri;
                            final String assetFolder = playlist != null ? playlist.folder : "Audio460604/playlist_48";

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                toAssetTrack = assetFolder + '/' + fromUri;
                            } else {
                                toAssetTrack = fromUri;
                            }

                            // AssetManager.openFd throws IOException for a missing asset and for
                            // an asset stored compressed, and that exception leads to the error
                            // path below.
                            AssetFileDescriptor fd = getAssets().openFd(toAssetTrack);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        Toast.makeText(Audio460604.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch for, so the progress dialog is removed and the error is shown
                // on the next main-thread pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                            Toast.makeText(Audio460604.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the submenu items matching the current shuffle and repeat modes as checked. Both modes
     * come from SharedPreferences first, so the checks match what was last chosen even without a
     * playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();

            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int menuId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();

            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuId;

                // Any mode not listed falls to OFF through the default label placed before it.
                switch (mode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //endregion Android Events

    //region Public Methods
    @Override
    protected void applyColors(int backgroundColor, int controlColor) {
        // -1 means keep the current background; a real color is stored and painted on the controls
        // bar. Control tints are always reapplied.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(controlColor);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460604_activity_title);
    }

    /**
     * The shared static gate decides whether ads are shown for this activity.
     */
    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Context menu items carry the track position as their item id and the action as their group
     * id, matching how onCreateItemContextMenu adds them. An item id of -1 goes to the superclass,
     * and every group handled here returns true even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // actual fetch.
            case MENU_ID_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
            }
            break;

            // The sound actions need two permissions in turn: system-settings write access
            // (requested through requestWriteSettingsPermission when missing), then storage access
            // inside setAsSoundWithPermission. The request code passed along later selects the
            // sound type.
            case MENU_ID_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, track);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, track);
                    }
                }
            }
            break;

            case MENU_ID_SET_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, track);
                    }
                }
            }
            break;

            case MENU_ID_SET_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, track);
                    }
                }
            }
            break;

            // Shares a text description of the chosen track, falling back to the app name; a
            // missing item or playlist shows an error Toast instead of starting a share.
            case MENU_ID_SHARE_TRACK: {
                if (contextShareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null) {
                            String message = describeTrack(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;

            // Downloads a non-live track and plays it afterwards. A PLAY intent for this index and
            // playlist, plus a pending playlist LOAD intent, are wrapped in PendingIntents and
            // handed to the cache service to fire when the download finishes. Fresh request codes
            // from IdGenerator keep these PendingIntents separate from earlier ones.
            case MENU_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio460604_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }

                        Intent managerIntent = Audio460604_PlaylistManager.createLoadIntent(this,
                                                                                            "Audio460604_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        PendingIntent pendingResult = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               playIntent,
                                                                               0);

                        // When bound, the cache service is called directly; otherwise a DOWNLOAD
                        // intent carrying the same autoplay PendingIntent starts it.
                        if (pendingResult != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingResult);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                                  null,
                                                                  getApplicationContext(),
                                                                  AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(serviceIntent);
                            }

                            buildEventName();
                            getString(R.string.Audio460604_activity_title);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a download without autoplay, through the bound service if there is one or a
            // started-service intent otherwise; live streams and items that are not downloadable
            // are skipped.
            case MENU_ID_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent startDownload = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            startDownload.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startDownload.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(startDownload);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound service; without it nothing happens.
            case MENU_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case MENU_ID_PLAY_TRACK:
            case MENU_ID_SELECT_TRACK: {
                playTrack(track);
                buildEventName();
                getString(R.string.Audio460604_activity_title);
            }
            break;

            // Pauses only when this playlist is the service's playlist and the chosen row is its
            // current track. Start position and autoplay are reset before the pause intent is
            // sent.
            case MENU_ID_PAUSE_TRACK: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isTrackCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (isTrackCurrent && this.playlist.isCurrentIndex(track)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;

            case MENU_ID_STOP_TRACK: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isTrackCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (isTrackCurrent && this.playlist.isCurrentIndex(track)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       this.audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;

            // For the current track the service seeks to 0; for any track the cached size is set
            // to 0 when the cache service is bound. The list is redrawn only when something
            // changed.
            case MENU_ID_RESET_TRACK: {
                boolean changed = false;

                if (this.audioService != null && this.playlist != null) {
                    boolean isTrackCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (isTrackCurrent && this.playlist.isCurrentIndex(track)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(track), 0);
                        }

                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(track), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter recyclerViewAdapter = this.recyclerView.getAdapter();

                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file through the bound service, or by starting the cache service
            // with a DELETE intent when it is not bound.
            case MENU_ID_DELETE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent startDelete = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            startDelete.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(startDelete);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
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
     * Builds the per-row menu for a valid position. The ringtone entry also needs a phone service,
     * and each entry uses its action constant as group id and the row position as item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(MENU_ID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control bar buttons. Prev and next go to the service only when it is playing
     * this playlist; otherwise they move the playlist's own cursor and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Hands this playlist to the service and starts the play action at the playlist's
            // current index, which can be -1 when nothing is selected; without a playlist index 0
            // is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent svcIntent = new Intent(audioService.getPlayAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    buildEventName();
                    getString(R.string.Audio460604_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Switches between SEQUENTIAL and SHUFFLE and passes a Toast message for the new
                // state.
                ShuffleMode newMode;

                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                } else {
                    newMode = ShuffleMode.SEQUENTIAL;
                }

                setShuffleMode(newMode,
                               (newMode == ShuffleMode.SEQUENTIAL)
                                       ? getString(R.string.audio_shuffle_is_off)
                                       : getString(R.string.audio_shuffle_is_on));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a Toast each
                // time.
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps play the tapped track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getString(R.string.Audio460604_activity_title);
        }
    }
    //endregion Public Methods

    //region Utility Methods
    private static String buildEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The sound actions need shared storage; setAsSound checks this before anything else.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion Utility Methods

    //region Internal Types
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService state, position, text and error broadcasts. Every broadcast is ignored
     * while the service is playing another playlist, so this screen only mirrors its own tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is null or not a constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // The braced block only resets the seek bar and time; the statements after it
                    // up to break still belong to the Stopped case.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }

                    updatePlayPauseButtons(false);
                    stopBlinkingText();

                    // A real track title is cleared on stop, but the no_track placeholder is left
                    // as it is.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinkingText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;

                    // refreshPlaybackUi reads duration and position from the service and schedules
                    // progressUpdater again for the new playback.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        break;

                    // Paused state blinks the current-time label until a later state calls
                    // stopBlinkingText.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track play state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only when the seek bar is cached; onStop clears it and refreshPlaybackUi
                // looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title is already showing, which keeps a stopped player from
                // showing a stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results from the playlist manager service. LOADED and EXPANDED swap in the new
     * playlist and keep the current shuffle and repeat modes; NOT_LOADED starts an expansion; an
     * ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: the service counts as playing this list when it has
                // no playlist at all or its playlist is the same one as the old local list.
                boolean isPlaylistNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are taken before the swap, so the loaded playlist keeps the user's
                // settings instead of whatever was stored with it.
                RepeatMode oldRepeatMode = Audio460604.this.getRepeatMode();
                ShuffleMode oldShuffleMode = Audio460604.this.getShuffleMode();

                Playlist loadedPlaylist = Audio460604_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(Audio460604.this.getShuffleMode());
                    updateRepeatIcon(Audio460604.this.getRepeatMode());

                    // A loaded playlist is saved again right away, through the same manager that
                    // loaded it.
                    savePlaylist();

                    if (isPlaylistNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // After a reload during a pause, the time label blink is restarted, because
                    // refreshPlaybackUi does not restart it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused &&
                                blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode oldRepeatMode = Audio460604.this.getRepeatMode();
                ShuffleMode oldShuffleMode = Audio460604.this.getShuffleMode();

                Playlist expandedPlaylist = Audio460604_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    Audio460604.this.refreshList();
                    updateShuffleIcon(Audio460604.this.getShuffleMode());
                    updateRepeatIcon(Audio460604.this.getRepeatMode());

                    if (isPlaylistNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING changes the UI.
                String statusExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the player. The activity field must be set before execute, and doInBackground reads
     * the activity's fields from the worker thread. The boolean result says whether any record
     * changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460604 activity;

        // Reconciles the cache entries of the playlist with the files on disk and the player's state.
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Works only when both a playlist and a bound cache service exist; with no audio
            // service, only the download flags are reconciled.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean usePortableStorage = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String audioUri;
                CacheItem.CacheState cacheState;
                CacheItem cacheItem;

                if (activity.audioService != null) {
                    boolean isPlaylistNowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used, so isSameAs never
                    // matches and no row here is treated as current.
                    AudioItem audioItem = isPlaylistNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isAudioItemCurrent;
                    int count = activity.playlist.size();

                    // Cancellation is checked on every item, so onStop can stop a long pass part
                    // way through.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audio = activity.playlist.getItem(index);

                        if (audio != null) {
                            audioUri = audio.uri;
                            isAudioItemCurrent = audio.isSameAs(audioItem);

                            if (activity.cacheService.hasCacheItem(audioUri)) {
                                cacheItem = activity.cacheService.getCacheItem(audioUri);

                                // A record marked DOWNLOADED but not flagged is flagged when its
                                // file exists, or reset to NONE when it does not. A flagged record
                                // whose file is gone is unflagged. With the cache disabled, every
                                // file counts as missing.
                                if (cacheItem.downloaded == false) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheUpdated = usePortableStorage && activity.cacheFileExists(cacheItem.fileName);

                                        if (cacheUpdated) {
                                            activity.cacheService.setItemDownloaded(audioUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                } else {
                                    boolean cacheUpdated = usePortableStorage && activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheUpdated) {
                                        activity.cacheService.setItemDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                }

                                // The state is read from the cacheItem fetched at the top of this
                                // iteration.
                                cacheState = cacheItem.state;

                                // Queued items are passed to the download queue only when
                                // auto-download is on and the item is a downloadable non-live
                                // track.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audio.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (isPlaylistNowPlaying && isAudioItemCurrent) {
                                        // Do nothing.
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record takes the live player state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlaylistNowPlaying && isAudioItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player state is available, so only the downloaded flags are reconciled.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audio = activity.playlist.getItem(index);

                        if (audio != null) {
                            audioUri = audio.uri;

                            if (activity.cacheService.hasCacheItem(audioUri)) {
                                cacheItem = activity.cacheService.getCacheItem(audioUri);

                                if (cacheItem.downloaded == false) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheUpdated = usePortableStorage && activity.cacheFileExists(cacheItem.fileName);

                                        if (cacheUpdated) {
                                            activity.cacheService.setItemDownloaded(audioUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                } else {
                                    boolean cacheUpdated = usePortableStorage && activity.cacheFileExists(cacheItem.fileName);

                                    if (!cacheUpdated) {
                                        activity.cacheService.setItemDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Returned boxed as Boolean, and onPostExecute unboxes it.
            return changed;
        }

        /**
         * Runs on the main thread. The list is redrawn only when a record changed, the task was
         * not cancelled, and the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged == true && activity.recyclerView != null) {
                RecyclerView.Adapter cacheAdapter = activity.recyclerView.getAdapter();

                if (cacheAdapter != null) {
                    cacheAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
    //endregion Internal Types

    //region Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen; it is checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes are used both as runtime-permission request codes and as the selector that
     * setAsSoundWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Context-menu group ids; the item id carries the track position, so actions and positions
     * never collide.
     */
    private static final int MENU_ID_SET_RINGTONE = 1;
    private static final int MENU_ID_SET_NOTIFICATION = 2;
    private static final int MENU_ID_SET_ALARM = 3;
    private static final int MENU_ID_SHARE_TRACK = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD_TRACK = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY_TRACK = 14;
    private static final int MENU_ID_SELECT_TRACK = 15;
    private static final int MENU_ID_PAUSE_TRACK = 16;
    private static final int MENU_ID_STOP_TRACK = 17;
    private static final int MENU_ID_RESET_TRACK = 18;
    private static final int MENU_ID_DELETE_TRACK = 19;
    /**
     * Milliseconds between seek-bar updates in progressUpdater and refreshPlaybackUi.
     */
    private static final int UPDATER_TIMER_DELAY = 1000;
    //endregion Constants

    //region Member Methods
    private void showRefreshProgress() {
        // Sets the pending flag first. Without a menu item the flag stays set, so
        // onCreateOptionsMenu shows the progress later; with the item, its action view is expanded
        // at once and the flag is cleared.
        progressActive = true;

        if (refreshMenuItem == null) {
            progressActive = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }

    }

    /**
     * Collapses the action view if the menu item exists and always clears the pending flag, so a
     * deferred request is dropped as well.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again each time, and
     * the method returns early if the layout lacks it. When this playlist is not the one playing,
     * everything is reset to zero, the title becomes no_track, and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && (isPlayingThisPlaylist())) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // Seek bar units are the service's duration and position values, so progress maps
                // straight to seekTo.
                seekBar.setMax(audioService.getDuration());

                // The service title is shown only when no title view is cached yet or the status
                // is empty or no_track, so an existing title, such as an error message, is not
                // overwritten.
                if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                // -1 from the service means the position is unknown and shows as 0:00; the same
                // rule applies to duration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the one-second update loop only while playing; progressUpdater
                // reschedules itself until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATER_TIMER_DELAY);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when the service is playing this playlist; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the service is playing and
     * the playlist is this one, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    /**
     * statusText is updated even when the view is missing, so the last title still reaches
     * onSaveInstanceState and the no_track checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist, shuffling each
     * when SHUFFLE is chosen. The service list is not shuffled again when its order already
     * matches the freshly shuffled local list, which is the case when both are the same instance.
     * The mode is stored under PLAYLIST_MODE with a synchronous commit, and a non-empty message is
     * shown as a Toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist playlistNowPlaying;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlistNowPlaying = audioService.getPlaylist();
        } else {
            playlistNowPlaying = null;
        }

        if (playlistNowPlaying != null) {
            playlistNowPlaying.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !playlistNowPlaying.hasSameOrder(playlist))) {
                playlistNowPlaying.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist and the indicator, then stores the mode under
     * REPEAT_MODE so getRepeatMode returns it on the next start.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from an item and its stream metadata. With metadata, the title is
     * the item title, two line separators and the song title; for example "Radio" and "Tune" give
     * "Radio", a blank line, then "Tune". The status block lists online state, listeners, peaks,
     * maximum and bitrate on separate lines. Artist, album and year are always set to empty here,
     * so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String status;

        if (info != null && info != TrackMetadata.empty()) {
            String lineEnd = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(getString(
                    info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
            builder.append(lineEnd);
            builder.append(getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners));
            builder.append(lineEnd);
            builder.append(getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners));
            builder.append(lineEnd);
            builder.append(getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners));
            builder.append(lineEnd);
            builder.append(getString(
                    R.string.metadata_bitrate,
                    info.bitrate));
            status = builder.toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the main thread: the
     * progress dialog is removed, the fields are filled, the scroll offset is reset, and the info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the service finds it when it runs; the result arrives as a PLAYLIST_SAVED or
     * ERROR broadcast.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.action.SAVE",
                                          null,
                                          this,
                                          Audio460604_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460604_playlist.json");
        Audio460604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to read the named playlist file no older than maxAge milliseconds; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.action.LOAD",
                                          null,
                                          this,
                                          Audio460604_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460604_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Gives the service a new playlist while keeping its current track. If the service's list
     * differs from the local one and is not the same playlist as the new one, nothing is changed.
     * Otherwise the current index is taken from the service's list when it still points at the
     * playing item, else the item is looked up in the new list by equality and then by URI. An
     * index found this way is applied, and the player state is copied across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistNowPlaying = audioService.getPlaylist();

            if (playlistNowPlaying != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();

                if (!playlistNowPlaying.matches(playlist)) {
                    if (!playlistNowPlaying.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = playlistNowPlaying.getCurrentIndex();

                    if (currentIndex == -1 ||
                            !AudioItem.areSame(playlistNowPlaying.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first call and only swaps its playlist afterwards, then scrolls back
     * to the saved row. With the service bound, a pending autoplay index plays when the service is
     * stopped or paused on another list, and is consumed either way. Otherwise a pending playlist
     * starts at track 0 under the same condition.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460604));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean isTrackCurrent;

            if (autoPlayTrack >= 0) {
                isTrackCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isTrackCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playlistPending) {
                isTrackCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isTrackCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playlistPending = false;
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter at the same index,
     * so the adapter must already exist. Without a bound service the play intent is also used to
     * bind, and the UI refresh is left to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(svcIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Holds the shuffle and repeat modes in a named file shared by activity instances; list
     * position uses getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL, so with preferences available it never returns null; valueOf throws
     * if the stored name is not a constant.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String sortValue = prefs.getString(key, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(sortValue);
        }

        return mode;
    }

    /**
     * Same pattern as loadShuffleMode, defaulting to OFF.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String key = "REPEAT_MODE";
            String sortValue = prefs.getString(key, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(sortValue);
        }

        return mode;
    }

    /**
     * The stored preference wins; the playlist, the service and finally SEQUENTIAL are consulted
     * only when the preferences return nothing.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: preferences, then playlist, then service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String index = "listIndex";
            int listIndex = prefs.getInt(index, 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Also stores the playlist's player state and current index next to the list position.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible; stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks that a service and a playlist exist and that the service's playlist is the same one;
     * the receivers, buttons and seek bar all use this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True only for a non-empty file name whose path, resolved by the bound cache service, exists
     * on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart with the which argument; dismissing
     * by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the type and index before asking, because the answer arrives later in a callback.
     * With storage permission denied, a rationale dialog or a direct request follows, using the
     * type as request code; onRequestPermissionsResult then calls setAsSound. With permission
     * already granted, the sound is set here and the pending values are cleared.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio460604.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionType);
                                                  return;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  // Forget this one, they said no.
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                              }

                                              return;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          // Forget this one, they said no.
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Prevent processing the action more than once.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then offers the system screen that grants settings-write access to this
     * package. OK opens it for a result under REQUEST_WRITE_SETTINGS; cancel or dismissal drops
     * the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                      }

                                      return;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                      }

                                      return;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Checks run in order: shared storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone service. Each failure shows its own Toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
     * through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType) {
        Toast message;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        message = Toast.makeText(this,
                                                 getString(R.string.unable_to_set_live_stream,
                                                           getSoundTypeLabel(soundType)),
                                                 Toast.LENGTH_LONG);
                        message.show();
                        return;
                    }

                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        message = Toast.makeText(this,
                                                 R.string.unable_to_set_ringtone_on_wifi,
                                                 Toast.LENGTH_LONG);
                        message.show();
                        return;
                    }

                    Intent serviceIntent = new Intent(Audio460604.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", track);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                } else {
                    message = Toast.makeText(this,
                                             R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG);
                    message.show();
                }
            } else {
                message = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                message.show();
            }
        } else {
            message = Toast.makeText(this,
                                     getString(R.string.unable_to_set_no_external_storage,
                                               getSoundTypeLabel(soundType)),
                                     Toast.LENGTH_LONG);
            message.show();
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that have text, then appends the
     * URI for remote items. For example, title "T", no album, artist "A" and year "Y" give "T (A,
     * Y)". With no title the URI alone is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            boolean hasTitle = (audioItem.title != null && audioItem.title.length() > 0);

            if (hasTitle) {
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasArtists = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasCreators = (audioItem.year != null && audioItem.year.length() > 0);
                boolean hasMetadata = hasAlbum || hasArtists || hasCreators;
                trackInfo = audioItem.title;

                if (hasMetadata) {
                    // includes parentheses
                    trackInfo += " (";

                    if (hasAlbum) {
                        trackInfo += audioItem.album;

                        if (hasArtists) {
                            trackInfo += ", " + audioItem.artist;

                            if (hasCreators) {
                                trackInfo += ", " + audioItem.year;
                            }
                        } else if (hasCreators) {
                            trackInfo += ", " + audioItem.year;
                        }
                    } else if (hasArtists) {
                        trackInfo += audioItem.artist;

                        if (hasCreators) {
                            trackInfo += ", " + audioItem.year;
                        }
                    } else if (hasCreators) {
                        trackInfo += audioItem.year;
                    }

                    trackInfo += ")";
                }

                if (audioItem.isRemote()) {
                    trackInfo += (trackInfo.length() > 0) ? " " : "";
                    trackInfo += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackInfo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Seeds the manager with a bare playlist carrying name, source, current modes and owner, then
     * sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING, so the result is
     * written to the playlist file. The application context is used because the service outlives
     * this activity. Progress shows until EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460604.PlaylistManager.action.EXPAND",
                                          null,
                                          this.getApplicationContext(),
                                          Audio460604_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460604/playlist_48";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio460604_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460604_track_files);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460604_track_titles);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460604_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460604_track_types);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460604_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Maps the three RingtoneManager types to labels for the error Toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int messageId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    /**
     * True for a non-null URI that differs from the last stream that returned no metadata; null
     * returns false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * disables the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stops blinking and forces the label visible, since the last tick may have hidden it; without
     * a cached label, neither step runs.
     */
    private void stopBlinkingText() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With -1, the toolbar theme's text color becomes controlTint; when no toolbar theme exists,
     * the previous tint is kept. The low tint starts as a copy and is replaced by the theme's
     * secondary color where possible. Play, pause, prev, next, the title and the time labels use
     * the full tint, and shuffle and repeat start with the low tint.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            // No color given, so use the toolbar theme's color.
            int toolbarThemeCode = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeCode != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeCode));
                controlTint = themeColor;
            }
        } else {
            controlTint = themeColor;
        }

        controlLowTint = controlTint;

        int toolbarThemeCode = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeCode != 0) {
            controlLowTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeCode), controlTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(controlTint);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(controlTint);
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);

        if (previous != null) {
            previous.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(controlLowTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(controlLowTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timer = (TextView) findViewById(R.id.time_total);

        if (timer != null) {
            timer.setTextColor(controlTint);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable with the low tint, and SHUFFLE keeps the current
     * drawable with the full tint, so the mode can be told apart by color alone.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle == null) {
            return;
        }

        int tint;

        switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = controlLowTint;
                break;

            case SHUFFLE:
                tint = controlTint;
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(controlLowTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK uses its own drawable; OFF and ALL_TRACKS share the plain repeat drawable and
     * differ by tint, low for OFF and full for the other two.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat == null) {
            return;
        }

        int tint;

        switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = controlLowTint;
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = controlTint;
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = controlTint;
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(controlLowTint, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions this permission is granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * One Toast instance is created lazily and reused, so each call updates its text and shows it
     * again; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion Member Methods

    //region Services
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Once bound, this stores the service, redraws, and restarts the pause blink if needed. If
        // the service holds a non-empty playlist that is the same as the local one, the activity
        // takes the service's instance so both share the same cursor; if the service has none or
        // an empty one, it receives the local playlist. A pending autoplay or pending start is
        // then carried out, and both indicators are redrawn.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState state = audioService.getState();

                if (state == PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            updateShuffleIcon(Audio460604.this.getShuffleMode());
            updateRepeatIcon(Audio460604.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection this switches the cache service to its shared data file, merges this
     * activity's own cache file into it, and then starts a CacheSyncTask on the merged records;
     * onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio460604.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio460604.this.cacheBound = true;

            Audio460604.this.cacheService.switchCache("audio_cache.dat");
            Audio460604.this.cacheService.mergeAndDelete("Audio460604_cache.dat");
            Audio460604.this.cacheTask = new CacheSyncTask();
            Audio460604.this.cacheTask.activity = Audio460604.this;
            Audio460604.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and any pending cache item; cacheService keeps its reference.
            Audio460604.this.cacheBound = false;
            pendingCacheItem = null;
        }
    };
    //endregion Services

    //region Fields
    private int pendingTrackIndex = -1;
    /**
     * pendingTrackIndex and pendingPermissionType hold the sound request across the permission
     * prompts; -1 means none is pending, and every exit from the flow sets both back to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * onStart replaces this with the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set when a bindService call has been made but not yet matched by unbindService, so onStop
     * unbinds even when the connection never arrived.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    //endregion Fields

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue. It copies the service position into the bar
            // and label, and posts itself again every UPDATER_TIMER_DELAY ms while the service is
            // playing. It stops once playback ends or onStop clears seekBar.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, UPDATER_TIMER_DELAY);
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label by flipping blinkVisible, which gives the
     * paused-state blink; stopBlinkingText and onDestroy stop it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}

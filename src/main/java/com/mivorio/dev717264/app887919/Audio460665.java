/*
 * Drives a screen that lists audio tracks, plays them through a bound AudioService, and keeps the
 * seek bar, title, buttons and list rows in step with the service's broadcasts. The playlist comes
 * from one of two places. It is built straight from resource arrays, or it is loaded or expanded
 * by the Audio460665_PlaylistManager service, which hands the result back through a static current
 * playlist and a local broadcast. onStart binds AudioService and AudioCacheService and registers
 * three local receivers, and onStop reverses every one of those steps, so the service fields are
 * non-null only between a connection callback and teardown. Context-menu actions go through a
 * two-stage permission flow to SetRingtoneService, to the cache service, to share intents, or to a
 * pair of managed dialogs that fetch and show track details.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that acts as the click listener for its own playback buttons and as both listeners
 * PlaylistAdapter needs. The playlist, the service references and the pending-request fields are
 * all shared between lifecycle callbacks, receivers and async tasks.
 */
public class Audio460665 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the activity type, and lowercased with an "_event" suffix by getEventName.
     */
    private static final String EVENT_NAME = "Audio";

    /**
     * Key for the first fully visible row, kept in the per-activity preferences from
     * getPreferences rather than in the named file used for the two mode keys below.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Key under which the shuffle mode name is persisted in the named preferences file, despite
     * the playlist-flavoured constant name.
     */
    private static final String PLAYEDLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs: 3 shows a spinner while metadata is fetched and 2 shows the
     * result. Both are built in onCreateDialog and filled or started in onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO  = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so that an open or
     * pending track info dialog survives recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for progressActive, the deferred request to expand the refresh item's action view
     * once the options menu exists.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String STATUS_TEXT = "StatusText";

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity consults the same gate when shouldShowAds runs.
     */
    private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();

    /**
     * -1 means not yet resolved. onCreate fills it from AppTheme, and the share fallbacks pass it
     * to AppTheme.getAppName.
     */
    int themeIndex = -1;
    private int musicControlsColor;

    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, kept even when no view exists. It is compared with the
     * no_track string to decide whether to refresh or blank the title, and it is saved under
     * STATUS_TEXT.
     */
    private String currentTrackText;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These codes double as the sound-type selector once permission is granted: 1 sets a ringtone,
     * 2 a notification sound and 3 an alarm sound, both in requestStoragePermission and in
     * onRequestPermissionsResult.
     */
    private static final int READ_STORAGE_PERMISSION_REQUEST = 1;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST = 2;
    private static final int READ_PHONE_STATE_PERMISSION_REQUEST = 3;

    /**
     * The request code and adapter position parked while a permission dialog or the system
     * settings screen is showing. A value of -1 in either field means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so repeated taps replace the text instead of stacking
     * messages.
     */
    private Toast toast = null;

    /**
     * Values shown by the track info dialog. They are filled just before
     * showDialog(DIALOG_SHOW_TRACK_INFO), read in onPrepareDialog, and saved in the bundle so a
     * rotated dialog can be refilled.
     */
    String     trackInfoTitle;
    String     trackInfoAlbum;
    String     trackInfoArtist;
    String     trackInfoYear;
    String     trackInfoShoutcast;
    String     trackInfoDescription;
    /**
     * Content view inflated in onCreateDialog. onSaveInstanceState reads its scroll view to save
     * the reading position.
     */
    private View trackInfoView;
    /**
     * Item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GET_TRACK_INFO) because onPrepareDialog starts the fetch from it, and it
     * is cleared when the fetch reports back or is cancelled.
     */
    AudioItem   pendingItem;
    /**
     * The running metadata task. It is cancelled when the spinner dialog is cancelled and again in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream that returned no metadata, used so the same stream is not
     * queried again. It is volatile so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Starting tints for the control icons. applyThemeColors overwrites both during onCreate.
     */
    private int     accentColor = 0xDFFFFFFF;
    private int     inactiveColor = 0xDFFFFFFF;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onStop saves the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available. It is
     * consumed by refreshTrackList or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives. onStart checks both flags so it does not bind twice, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained from the binders in the connection callbacks. They are null until connected, and
     * audioService is also nulled in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Feature switches that decide which context-menu entries are added and which actions
     * onContextItemSelected honours. shareMenuEnabled controls the options-menu share item.
     */
    private boolean ringtoneEnabled      = true;
    private boolean notificationEnabled  = true;
    private boolean alarmEnabled         = true;
    private boolean contextShareEnabled  = true;

    private boolean shareMenuEnabled     = true;

    /**
     * Created in onCreate. Several methods dereference recyclerView without a null check, so they
     * must run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is registered with the local broadcast manager in onStart only when its field
     * is null, and is unregistered and nulled in onStop, which keeps registration single.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * View references are looked up lazily. trackTitleView and seekBar are nulled in onStop, and
     * playTrackAt nulls trackTitleView, to force a fresh lookup and a title rewrite.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, and stays null when
     * refresh is removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the refresh menu item is kept. It mirrors playlistExpandable when it is set in
     * onCreate.
     */
    private boolean refreshNeeded;
    /**
     * Set when stopProgress runs before the menu exists. onCreateOptionsMenu replays stopProgress
     * once refreshMenuItem is known.
     */
    private boolean progressActive;

    private PlaylistLoader expandTask;

    private Playlist playlist;

    boolean showingTrackInfo;

    private Audio460665.PlaylistCacheTask cacheTask;

    /**
     * Created during construction, so it posts to the main thread. Dialog changes from the
     * metadata callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Which visibility the next blinker tick applies to the current-time label.
     */
    private boolean blinkVisible = false;

    private int initialRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed at most once, when the playlist and the service first meet.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Extra keys put on the intents sent to AudioService to choose the track, the player type, the
     * playlist and how to reload it.
     */
    private static final String EXTRA_TITLE = "com.mivorio.dev717264.app887919.extra.TITLE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev717264.app887919.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT";

    /**
     * File name the playlist manager uses for load, save and expand requests from this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio460665_playlist.json";

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, progressActive
     * is set instead so onCreateOptionsMenu can repeat the call, which then clears the flag.
     */
    private void stopProgress() {
        if (refreshMenuItem == null) {
            progressActive = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Collapses the refresh item's action view and drops any deferred expand request. It runs when
     * expansion finishes or fails, and in onStop.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Rebuilds the whole playback bar from the service. The seek bar is used only when the service
     * plays this activity's playlist. Otherwise every control is reset to the idle state. The seek
     * bar's max is the duration, so a 180000 ms track at position 60000 shows a third of the bar
     * filled.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped or the title is
                    // blank or shows no_track, so a more specific message already on screen is
                    // kept.
                    if (trackTitleView == null || currentTrackText == null || currentTrackText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service cannot report one, so the bar and label
                    // fall back to zero.
                    if (pos != -1) {
                        String durationStr = TimeFormatter.format(pos);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(durationStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationStr);
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater, which reposts
                        // itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek the service, and only while the playlist is still
                // the active one. The time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            String durationStr = TimeFormatter.format(progress);
                            setCurrentTimeText(durationStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayPauseButtons re-checks the active playlist, so the pause button
                // appears only for this playlist's playback.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled at zero, both times read 0:00, the title reads
                // no_track and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                // The rows are redrawn so they reflect the inactive state as well.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to AudioService. The service comes from a reference held by the binder, whose
     * get() can return null, and the code below checks for that before using it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();
            // A paused session of this playlist makes the current-time label blink again after
            // reconnecting.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service already holds a non-empty list equal to
            // ours, its instance is adopted, keeping its current index and state. Otherwise ours
            // is handed over. In both cases the service is told to start from position 0 without
            // auto-play.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The requested track is played only when the service is stopped, or paused on a
                // different playlist, so a session already running here is not interrupted. The
                // request is dropped either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the saved modes rather than whatever the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            serviceBound = false;
        }
    };


    /**
     * Connection to AudioCacheService. It switches to the shared cache file, folds in and deletes
     * this activity's own cache file, then starts a PlaylistCacheTask to reconcile cache records
     * with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460665_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.parent = Audio460665.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            expandTask = null;
        }
    };

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the current
     * one while keeping the user's shuffle and repeat choices. A failed load falls back to
     * expanding from resources, and expansion errors collapse the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is left alone when it is missing or already holds a different playlist,
            // so loading here does not hijack another list that is playing.
            boolean updateService = true;
            if ("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, because getRepeatMode and
                // getShuffleMode may fall back to the playlist object itself.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                // The manager passes its result through a static holder rather than through the
                // intent.
                Playlist loadedPlaylist = Audio460665_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // Carries the service's current track over to the new object before the list
                    // is redrawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back to the file. Expansion requests
                    // already ask the manager to save.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Each recognised action returns early, so only one branch runs per broadcast.
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the track resource arrays.
            if ("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
                return;
            }
            // Same handling as a load, except that the file is not rewritten here and the progress
            // indicator is always collapsed, even when the manager has no playlist.
            if ("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio460665_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                startProgress();
                return;
            }
            // Only the ERROR action passes this test, so PLAYLIST_SAVED arrives here and does
            // nothing.
            if (!"com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string does not name a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Of all the statuses, only a failed expansion needs the progress
                        // indicator collapsed.
                        case ERROR_EXPANDING:
                            startProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service over to newPlaylist while keeping its place. The service's current index
     * is kept when it still points at the item the service plays. Otherwise the item is looked up
     * in the new list, first by item and then by URI. For example, if the service's index is -1
     * and its current item is found at position 4 of newPlaylist, newPlaylist becomes current at
     * 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This compares against the playlist field, which the callers have already set to
                // newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    // A list that is not the same playlist as the service's is never pushed onto
                    // the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // one it is actually playing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched track, with index -1, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list can show whether the current track is
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and to
     * save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylistFromResources() {
        Intent serviceIntent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio460665_PlaylistManager.class);

        // A playlist carrying the name, source, modes and owner is built first and published
        // through the manager's static setter before the service is started, so the manager can
        // fill that shell.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460665/playlist_105";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460665_PlaylistManager.setCurrentPlaylist(expander.build());

        // The resource ids, not their contents, travel in the intent, and the manager reads the
        // arrays itself.
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460665_track_files);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460665_track_titles);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460665_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460665_track_types);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(serviceIntent);
        // Shows the refresh progress view, or defers it until the menu exists.
        stopProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping the
     * list afterwards, then restores the saved scroll position. If the service is already
     * connected, it also honours a pending auto-play. Otherwise onServiceConnected does that
     * later.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The activity itself serves as the adapter's context and as both of its listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                Audio460665.this,
                Audio460665.this,
                Audio460665.this,
                playlist,
                R.layout.audio_list_row_audio460665));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service, and it uses the same rule as
        // onServiceConnected: play only when the service is stopped, or paused on another
        // playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Unlike the autoPlayTrack branch, the request is cleared below whether or not
                // playback starts.
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so the flag is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named private preferences file holding the shuffle and repeat modes, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode returns the stored value or OFF
     * whenever preferences exist, the playlist and service fallbacks only apply if no preferences
     * object is returned. For example, with nothing saved the result is OFF even if the playlist
     * holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * Same order of precedence as getRepeatMode: saved value first, defaulting to SEQUENTIAL, with
     * the playlist and service consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYEDLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index.
     * NO_POSITION, which is returned when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service plays this same
     * playlist. Controls and service broadcasts are ignored for other playlists.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist service = audioService.getPlaylist();
        if (!playlist.isSamePlaylist(service)) {
            return false;
        }
        return true;
    }

    /**
     * Polls the service once a second while it plays. The loop ends when playback stops, when the
     * service is gone, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int progress = audioService.getCurrentPosition();
                // -1 means the position is unknown, so the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Hook used by the base activity to inflate this screen's layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the control bar untouched. The foreground goes to
     * applyThemeColors, where -1 means the colour is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The group id encodes the action and the item id encodes the adapter position, and
     * onContextItemSelected decodes both. Groups added here: 6 for track info (only when the item
     * exists), 1 for ringtone (only on devices with telephony), 2 for notification, 3 for alarm
     * and 4 for share. A position outside the list leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio460665_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460665_activity_title);
    }

    /**
     * Ads are shown when the shared static gate allows them for the "none" key.
     */
    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return EVENT_NAME;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * The menu item id is the track position, set in onCreateItemContextMenu, and the group id
     * picks the action. Items with id -1 and unknown groups go to the base class. Every handled
     * group returns true, even when its feature switch made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Sound actions first need write-settings access, then storage permission. The request
            // code passed along (1, 2 or 3) decides later which sound type the track becomes.
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsPermission(READ_STORAGE_PERMISSION_REQUEST, position);
                } else {
                    requestStoragePermission(READ_STORAGE_PERMISSION_REQUEST, position);
                }
                break;

            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST, position);
                } else {
                    requestStoragePermission(WRITE_STORAGE_PERMISSION_REQUEST, position);
                }
                break;

            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsPermission(READ_PHONE_STATE_PERMISSION_REQUEST, position);
                } else {
                    requestStoragePermission(READ_PHONE_STATE_PERMISSION_REQUEST, position);
                }
                break;

            // Shares a line about the chosen track as plain text. A missing playlist or item only
            // shows a toast.
            case 4: {
                if (!contextShareEnabled) break;
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String nowPlayingText = formatNowPlaying(selectedItem);
                        // An empty formatted line falls back to a line naming the app.
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }

            // Storing the item before showDialog is required, because onPrepareDialog starts the
            // metadata fetch from pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent
            // that the cache service fires when the download finishes. A second PendingIntent lets
            // the service reload the playlist file. Only downloadable items that are not live
            // streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // one and reuse old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String selectedItemTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio460665_PlaylistManager.getActionPrefix());
                        if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, selectedItemTitle);
                        }
                        Intent loadIntent =
                            Audio460665_PlaylistManager.createLoadIntent(
                                Audio460665.this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent result = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService may return null, and then nothing is downloaded and the user
                        // sees an error.
                        if (result == null) {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with auto-play enabled.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, result);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    selectedItem.uri);
                                intent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                    result);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio460665_activity_title);
                        }
                    }
                }
                break;

            // Caches the track without playing it, either by queueing it on the bound service or
            // by starting the service with auto-play off.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        boolean canCache = selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
                        if (canCache) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
            {
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio460665_activity_title);
                break;
            }

            // Pause applies only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (audioService == null) break;
                if (playlist == null) break;
                if (!isCurrentPlaylistActive()) break;
                if (!playlist.isCurrentIndex(position)) break;
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            // Stop has the same guard as pause: the row must be the current track of the active
            // playlist.
            case 17: {
                if (audioService == null) break;
                if (playlist == null) break;
                if (!isCurrentPlaylistActive()) break;
                if (!playlist.isCurrentIndex(position)) break;
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            // For the playing track this seeks to 0 and resets its cached size. For any other
            // track it only resets the cached size, which needs the cache service. The rows are
            // redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isCurrentPlaylistActive() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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
            }

            // Deletes the track's cached copy, directly when the cache service is bound and
            // through a DELETE intent otherwise.
            case 19:

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selectedItem.uri);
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
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is,
     * the sound is set immediately. Otherwise the system prompt, possibly preceded by an
     * explanation, ends in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int extra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it again.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the parked pendingRequestCode, which equals requestCode
                                    // unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Audio460665.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the explanation abandons the request.
                                    pendingRequestCode = -1;
                                    pendingRequestExtra = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                        }
                    });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound,
                // from the position parked in extra.
                case READ_STORAGE_PERMISSION_REQUEST:
                    setSoundFromTrack(extra, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_STORAGE_PERMISSION_REQUEST:
                    setSoundFromTrack(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case READ_PHONE_STATE_PERMISSION_REQUEST:
                    setSoundFromTrack(extra, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Parks the request and explains why write-settings access is needed. Accepting opens the
     * system screen, and onActivityResult continues with requestStoragePermission when the user
     * returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int extra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M). Earlier versions grant it with the
     * manifest, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    // The request resumes only if both parked values are still set. A position of
                    // 0 is valid, which is why -1 is the marker for nothing pending.
                    if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestExtra);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first result is checked, because each request asks for a single permission. A
     * cancelled prompt returns empty arrays and sets nothing. The parked values are cleared after
     * every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_STORAGE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case WRITE_STORAGE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case READ_PHONE_STATE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback bar from the service's local broadcasts. Every broadcast is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must be present and name a PlaybackState constant. valueOf
                // throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // While a track is preparing, the title shows the new track, the pause button
                    // appears, blinking stops and the bar starts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop may have nulled the cached seek bar, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // A real title is blanked when playback stops, but no_track is left in
                        // place.
                        if (currentTrackText != null && !currentTrackText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The full refresh also restarts the one-second progress polling.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        // Pause shows the play button and starts the current-time label blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Sets the bar and label directly from the service's reported seek position.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String currentTime = TimeFormatter.format(pos);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is still blanked while the
                // service is stopped and a real title is on screen, matching the Stopped branch
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackText != null
                            && !currentTrackText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line, and a missing message leaves the title unchanged.
                String errStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errStr != null) {
                    setTrackTitle(errStr);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Marks the chosen row current, then hands the playlist to the service and sends it PLAY with
     * the row index. The item comes from the adapter, so nothing happens when the adapter, the
     * item or the service is missing.
     */
    private void playTrackAt(int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(adapterPosition) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action and class come from the live service object, so the intent targets
            // exactly that service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, adapterPosition);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackControls rewrite the title for
            // the new track.
            trackTitleView = null;
            // If the connection was lost, binding again lets onServiceConnected refresh the
            // controls. Otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while this activity's
        // playlist is playing.
        boolean showPause = playing && isCurrentPlaylistActive();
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

    private void setTrackTitle(String title) {
        // The text is kept even when the view cannot be found, so it can still be saved and
        // compared later.
        currentTrackText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * A null TelephonyManager counts as telephony present. Only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for ringtones, that the device
     * has telephony. It then asks SetRingtoneService to install the track. Each failed check shows
     * a toast naming the problem.
     */
    private void setSoundFromTrack(int adapterPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(adapterPosition)) {
                    audioItem = playlist.getItem(adapterPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type are all the service
                        // receives, so the folder must match where the item's file lives.
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires up the controls and the list, restores saved dialog and progress state, captures an
     * auto-play request from the launching intent, then obtains the playlist either from the
     * manager service or directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460665_activity_title);
        // The controls live in a ViewStub. Setting the inflated id to NO_ID keeps the id from the
        // inflated layout's root, and the stub is hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }

        boolean trackInfoPending;

        // Restores the track info dialog state, the title text and the progress and refresh flags.
        // A fetch that was still pending counts as track info being pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // Puts the saved title back on screen before the service reconnects.
            currentTrackText = savedInstanceState.getString(STATUS_TEXT);
            if (currentTrackText != null) {
                setTrackTitle(currentTrackText);
            }
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreation after rotation does
        // not replay the request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is asked for a playlist only when it is not already loading or expanding
        // one. If it is, its broadcast will deliver the result.
        if (!Audio460665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460665_track_types,
                R.array.Audio460665_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 86400000 ms, or 24 hours, unless a track info dialog is showing
                // or pending, in which case 0 is passed to the manager.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable arrays are turned into a playlist on the spot, with the saved
                // modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460665/playlist_105";
                Playlist.PlaylistExpander tracks = expander.addTracks(Audio460665.this,
                    R.array.Audio460665_track_files,
                    R.array.Audio460665_track_titles,
                    R.array.Audio460665_track_descriptions,
                    R.array.Audio460665_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // Flags come from the bundle after recreation and are recomputed only on a fresh
            // start. An expansion already running gets its progress indicator back.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460665_track_types, R.array.Audio460665_track_files);
            }
            if (Audio460665_PlaylistManager.isExpanding(this)) {
                stopProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is stored in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Inflates the menu, pins the share item as an action or removes it, and keeps the refresh
     * item only when refreshNeeded is true. A progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!refreshNeeded) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            // Storing the item lets stopProgress and startProgress expand or collapse its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                stopProgress();
            }
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any running metadata fetch, drops references to the item and the service, and stops
     * the blinker before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Builds a share line from the item's title, with artist, album and year in parentheses, and
     * the URI appended for remote items. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". An item without a title gives its URI. The result always
     * passes through the listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present. Items are separated by commas, with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the menu's mode, share, refresh and stop items. The repeat items need a playlist.
     * The shuffle items return false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.share: {
                String nowPlaying = "";
                // The share text prefers the service's now-playing text, plus the URI for remote
                // items, then the playlist's current item, then the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(
                        R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(item);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                consumed = true;
                break;
            }

            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylistFromResources();
                getEventName();
                getString(R.string.Audio460665_activity_title);
                consumed = true;
                break;
            }
            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is never resumed again.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Asks the playlist manager to load the saved file, passing the maximum age to the manager.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.action.LOAD",
            null, this, Audio460665_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        startService(serviceIntent);
    }

    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent(
            "com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.action.SAVE",
            null, this, Audio460665_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // The manager reads the playlist from its static holder, so it must be set before the
        // service starts.
        Audio460665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
        // status reloads the file with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460665_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state. The pending item is stored only when one exists, and the scroll
     * offset is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, currentTrackText);
    }

    /**
     * Binds AudioService and AudioCacheService together once, registers the three local receivers,
     * then refreshes the bar. The refresh usually sees no service yet and shows the idle state
     * until onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the audio binding's flags, which is why onStop unbinds both
            // together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The category is added to each filter. Local broadcasts still match only when their
        // action is listed.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460665.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services, and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio460665_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop on its next tick.
        trackTitleView = null;
        seekBar = null;
        startProgress();
    }

    /**
     * Managed dialogs are created once and prepared on every show. removeDialog discards one so
     * the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and discards the dialog, but only when a
                // task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int whichButton) {
                            // Closing with OK or back clears the flag, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Fills each section from the fields and hides the heading, divider and text of
                // any empty one. The title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting the scroll lets it run after layout, when the text
                                    // height is known and scrollTo can reach the saved offset.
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // Starts the right fetch for pendingItem. Live streams query stream status. Local
                // assets and remote files read tags. Without a pending item the spinner is simply
                // removed.
                if (pendingItem != null) {
                    final AudioItem mediaItem = pendingItem;
                    if (mediaItem.type.isLiveStream()) {
                        // A stream that already returned no metadata is not queried again, and it
                        // goes straight to an empty result.
                        if (isDifferentFromLastBad(mediaItem.uri)) {
                            pendingItem = mediaItem;
                            TrackInfoTask.Listener loaderCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata info) {
                                    // Remember streams that give no info so they are not queried again.
                                    if (info == null || info == TrackMetadata.empty()) {
                                        lastBadHtml = mediaItem.uri;
                                    }
                                    showTrackInfo(mediaItem, info);
                                }
                            };
                            StreamInfoTask loader = new StreamInfoTask(loaderCallback);
                            infoTask = loader;
                            loader.execute(new String[]{mediaItem.uri});
                        } else {
                            showTrackInfo(mediaItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = mediaItem;
                        TrackInfoTask.Listener tagsCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata tags) {
                                // The task reference is cleared at once, and the dialog work is
                                // posted to the main thread.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // The empty result is detected by reference. Failed
                                            // reads fall back to the item's own title, artist,
                                            // album and year, and an empty tag title also falls
                                            // back to the item title.
                                            boolean tagsRead = tags != TrackMetadata.empty();
                                            trackInfoTitle = tagsRead && tags.getSongTitle().length() > 0 ? tags.getSongTitle() : mediaItem.title;
                                            trackInfoArtist = tagsRead ? tags.artist : mediaItem.artist;
                                            trackInfoAlbum = tagsRead ? tags.album : mediaItem.album;
                                            trackInfoYear = tagsRead ? tags.year : mediaItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = mediaItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the APK through AssetManager.openFd. Any other
                        // item is read by URI.
                        if (mediaItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                            infoTask = assetTask;
                            try {
                                String fileString = mediaItem.uri;
                                String pathString = playlist != null ? playlist.folder : "Audio460665/playlist_105";
                                // With folder "Audio460665/playlist_105" and uri "a.mp3" the path
                                // is "Audio460665/playlist_105/a.mp3". An empty or null folder
                                // uses the uri alone.
                                String assetPath = pathString != null && !"".equals(pathString)
                                    ? pathString + "/" + fileString : fileString;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the item's own fields are shown
                                // instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = mediaItem.title;
                                            trackInfoArtist = mediaItem.artist;
                                            trackInfoAlbum = mediaItem.album;
                                            trackInfoYear = mediaItem.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = mediaItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(tagsCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{mediaItem.uri});
                        }
                    }
                } else {
                    // The removal is posted so it runs after the current prepare call has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the dialog fields from a live stream's metadata and opens it on the main thread. The
     * artist, album and year fields are blanked for streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Without metadata the stream-status section is emptied and the title is the
                    // item's own.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With a song playing, the title becomes the item title, a blank line,
                        // then the song. For example, "Radio" and "Tune" give "Radio", an empty
                        // line, "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine)
                            .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A null URI returns false, which the caller treats like the last bad stream, so nothing is
     * queried. For example, with lastBadHtml "u1", "u2" returns true and "u1" returns false.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background scan that brings each playlist item's cache record in line with the files on disk
     * and with the service's playback. It returns whether any record changed, so the list is
     * redrawn only when needed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio460665 parent;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean foundSavedState = false;
            if (parent.playlist != null && parent.audioCacheService != null) {
                // A downloaded record counts only if the CacheSettings.isAutoDownloadEnabled value
                // held in haveStorageAccess is true and the file still exists.
                boolean haveStorageAccess = CacheSettings.isAutoDownloadEnabled();
                boolean autoStreamToCache = CacheSettings.isCacheEnabled();
                if (parent.audioService != null) {
                    boolean currentTrackInPlaylist = parent.playlist.isSamePlaylist(parent.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), and every item is compared against that.
                    AudioItem currentTrack = currentTrackInPlaylist ? parent.audioService.getCurrentItem() : AudioItem.empty();
                    int size = parent.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = parent.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisCurrentItem = item.isSameAs(currentTrack);
                            if (parent.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = parent.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is unavailable loses
                                // the flag. A DOWNLOADED state without the flag either gains the
                                // flag, when the file exists, or resets to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(haveStorageAccess && parent.isCachedFileAvailable(cacheItem.fileName))) {
                                        parent.audioCacheService.setItemDownloaded(uri, false);
                                        foundSavedState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveStorageAccess && parent.isCachedFileAvailable(cacheItem.fileName)) {
                                        parent.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    foundSavedState = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With caching enabled, queued items that can be downloaded are
                                // queued again. A PLAYING or STREAMING record on any track but the
                                // service's current one becomes STOPPED.
                                if (autoStreamToCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        parent.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentTrackInPlaylist || !thisCurrentItem)) {
                                    parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    foundSavedState = true;
                                }
                            }
                            // The service's current track takes STREAMING, PLAYING or PAUSED from
                            // the live service. A stopped service leaves the record as set above.
                            if (currentTrackInPlaylist && thisCurrentItem) {
                                if (parent.audioService.isPlaying()) {
                                    if (parent.audioService.isStreaming()) {
                                        parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    foundSavedState = true;
                                } else if (parent.audioService.isPaused()) {
                                    parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    foundSavedState = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left as they are.
                    int size = parent.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = parent.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (parent.audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = parent.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(haveStorageAccess && parent.isCachedFileAvailable(cacheItem.fileName))) {
                                    parent.audioCacheService.setItemDownloaded(uri, false);
                                    foundSavedState = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (haveStorageAccess && parent.isCachedFileAvailable(cacheItem.fileName)) {
                                    parent.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                foundSavedState = true;
                            }
                        }
                    }
                }
            } else if (parent.playlist != null) {
                AudioCacheService cache = parent.audioCacheService;
            }
            return foundSavedState;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled scan never redraws, even if it changed records before stopping.
            boolean valuesSet = (Boolean) result;
            if (!isCancelled()) {
                if (valuesSet) {
                    if (parent.recyclerView != null) {
                        RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service. Previous and next use the
     * service when it plays this playlist, and otherwise just move the selection in the list.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) {
                    break;
                }
                // Play always hands this activity's playlist to the service, starting at its
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460665_activity_title);
                break;

            case R.id.pause:
                if (audioService == null) {
                    break;
                }
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            case R.id.stop:
                if (audioService == null) {
                    break;
                }
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without an active session only the local selection moves, and nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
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
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Applies the shuffle mode to both playlists and persists it. The service's list is shuffled
     * again only if its order differs from ours, so when both fields hold the same object it is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYEDLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour. SEQUENTIAL resets the icon and uses the
     * inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The mode is set on the service, then on the playlist, then shown on the icon and saved, so
     * each holder agrees.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Each mode picks an icon and a tint. ONE_TRACK and ALL_TRACKS use the accent colour and OFF
     * uses the inactive one, and the final setColorFilter decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    color = accentColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = accentColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio460665.this, R.attr.colorPrimary));
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the blinking and makes the label visible again, since the blinker may have left it
     * hidden.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the label alternates between shown
        // and hidden.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single toast is created lazily, and later calls only swap its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily. If it is missing, the text is dropped.
     */
    private void setCurrentTimeText(String durationStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(durationStr);
        }
    }

    private void setTotalTimeText(String durationStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(durationStr);
        }
    }

    /**
     * Computes the accent colour, from the toolbar theme's text colour when color is -1, and the
     * inactive colour as that theme's secondary colour. It then tints every control. Without a
     * toolbar theme attribute, a -1 leaves accentColor at its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The inactive colour equals the accent unless a toolbar theme supplies a secondary
        // colour.
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime =
            ((TextView) findViewById(R.id.time_current));
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons start inactive, and updateShuffleIcon and updateRepeatIcon
        // retint them once the modes are known.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

}

/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cache state. The playlist
 * is built straight from resource arrays, or, when it is expandable, is loaded or expanded by the
 * Audio460578_PlaylistManager service, which hands the result back through a static field and a
 * local broadcast that PlaylistManagerReceiver handles. AudioServiceReceiver and the service
 * connection keep the seek bar, times, title and play/pause buttons in step with the service.
 * onStart binds both services and registers the receivers, and onStop undoes all of this. Shuffle
 * and repeat modes are kept in SharedPreferences and copied into both the local playlist and the
 * service's playlist. Context-menu actions open track-info dialogs, set a track as a ringtone,
 * notification or alarm sound once permissions are granted, share a track, and drive cache
 * downloads.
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
 * The activity is its own listener for row clicks and row context menus from PlaylistAdapter, and
 * for clicks on the playback control buttons bound in onCreate.
 */
public class Audio460578 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
    /**
     * -1 means no theme id has been read yet. onCreate fills it from AppTheme.getThemeId, and the
     * share actions pass it to AppTheme.getAppName when there is no track text to share.
     */
    int iconIndex = -1;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve two purposes. They are the sound-type selector passed to
     * ensureStoragePermission, and they are the runtime permission request codes, which
     * onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Holds the sound type and the playlist index while a permission dialog or the settings screen
     * is open, so the action can resume afterwards. -1 in both means nothing is pending, and every
     * outcome path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the showDialog/onCreateDialog mechanism. DIALOG_GETTING_TRACK_INFO is the progress
     * dialog whose onPrepareDialog starts the metadata fetch. DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private int layoutBackgroundColor;
    /**
     * True while the track-info dialog is on screen. It is saved across recreation, and the
     * dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The value hasNewHtml compares against. It is saved and restored with the instance state, and
     * it is volatile so reads from other threads see the latest write.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo* strings are the text of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved in the instance state so a recreated activity
     * can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description ScrollView. It is read from the live view
     * in onSaveInstanceState and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. If it is non-null in saved state, onCreate treats
     * the activity as restoring a fetch. showTrackInfo and the cancel paths clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can stop
     * it. showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Whether the track arrays need expanding by the playlist manager. This chooses between the
     * manager load/save path and the direct-build path in onCreate, and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, the code plays track 0 once both the playlist and the service are ready. The
     * connection callback and refreshPlaylistView check it.
     */
    private boolean autoPlayPending;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick shuffle or repeat toggles replace its text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The text most recently passed to setTrackTitle, recorded even when the view is missing.
     * Receivers compare it with the no_track string to decide whether to overwrite the title. It
     * is saved as KEY_STATUS_TEXT.
     */
    private String currentTrackTitle;

    /**
     * These views are looked up lazily and cached. onStop and playTrack null seekBar and
     * trackTitleView so that the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;
    /**
     * bindRequested is set before bindService returns a connection. This keeps onStart from
     * binding twice while a connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh action item, or null before the menu exists or when the menu has no refresh
     * action. Expanding its action view shows refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    // Set when the refresh progress should start as soon as the menu item exists.
    private boolean progressActive;

    /**
     * The display rotation captured in onCreate. -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launch intent's EXTRA_AUTOPLAY_TRACK. -1 means none. It is consumed
     * once, by whichever of the service connection or refreshPlaylistView sees both a playlist and
     * a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Each flag decides whether its context-menu entry is added and whether the selected action
     * runs. The ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Tint colors for the control icons until applyThemeColors replaces them. primaryColor marks
     * active controls; secondaryColor marks inactive shuffle and repeat states.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Taken from ServiceBinder.serviceRef when the connection is made. It is null before that and
     * after onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it refreshes the UI, reconciles the activity's
     * playlist with the service's playlist, and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other IBinder makes this cast throw.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before playlist reconciliation, so the seek bar and title
            // reflect whatever the service is already doing.
            updatePlaybackUi();
            // A paused session restored on connect shows the blinking time, the same as a Paused
            // broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            // If the service already holds a non-empty copy of this same playlist, the activity
            // adopts the service's instance so both share one current index and state. Otherwise
            // the service gets the activity's playlist. Either way autoplay is turned off and the
            // start position is reset to 0.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay from the launch intent starts only when the service is stopped, or is
                // paused on a different playlist, so an ongoing session of this playlist is not
                // interrupted. Example: autoPlayTrack is 3 and the service is paused on this
                // playlist, so nothing plays, yet the index is still cleared to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after connecting because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * State for the AudioCacheService binding: the bound flag, the service reference from its
     * binder, and the object that onServiceDisconnected clears.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheBinding;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service gets its settings file and merges the playlist cache file before
            // CacheSyncTask starts, so the sync reads the cache state these two calls leave.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_SETTINGS_FILE);
            cacheService.mergeAndDelete(PLAYLIST_CACHE_FILE);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly from its background thread, so the
            // activity is assigned before execute.
            cacheSyncTask.activity = Audio460578.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Polls the service once a second while it is playing. It reschedules itself on the seek bar
     * and stops once isPlaying is false. A position of -1 means the service reports none, and the
     * label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The chain ends here when playback is not active. updatePlaybackUi starts it
                    // again, for example on the next Playing broadcast.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call and picks one of two states. If the service is
     * playing this playlist, the bar is enabled and synced to the duration, position, times and
     * title. Otherwise every control is reset to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration to scale against, so the bar
                // is only zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no title is set, or
                    // the placeholder is shown. This keeps a title that a broadcast set more
                    // recently.
                    if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String currentTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime;
                    // pos is reused for the duration. -1 again maps to 0:00. Example: a duration
                    // of 125000 is formatted by TimeFormatter, while -1 gives "0:00".
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        totalTime = TimeFormatter.format(pos);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Starts the once-a-second polling only when playback is active.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. It seeks only for user drags
                // while this playlist is the one playing, and the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // audioService is non-null in this branch because the enclosing check requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // The list is redrawn so rows reflect the reset playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * The playlist goes to the manager through a static setter, not the intent, and it must be set
     * before startService so the SAVE action finds it. PLAYLIST_SAVED or ERROR broadcasts report
     * the outcome.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.SAVE", null, Audio460578.this, Audio460578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio460578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping the blink can leave the label hidden mid-cycle, so it is forced visible again.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService local broadcasts, but only while the service is playing this
     * activity's playlist. Broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                // The PLAYER_TYPE extra is read but not used.
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant. Enum.valueOf throws for any other
                // string, and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and zeroes the progress before playback
                    // starts. The title comes from the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On Stopped the title is blanked, unless it already shows the placeholder.
                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that row state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // The position broadcast updates the bar and label directly, without querying the
                // service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the placeholder. A non-empty text is blanked when
                // the service is stopped and the title is not the placeholder, which matches the
                // Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED and any other action do nothing.
                // The service's message replaces the track title.
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's own, a failed load triggers expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced because it compares the service's
                // playlist against the old one. It is true when the service has no playlist or
                // holds this same one.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap so the loaded playlist takes the current
                // preference values instead of the ones stored with it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager passes its result through a static field; the broadcast only signals
                // that the result is ready.
                Playlist loadedPlaylist = Audio460578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back at once, so the stored copy carries the
                    // current modes.
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the code falls back to building one from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without a save here, because expandPlaylist
                // asks the manager to save after expanding. The progress stops even when no
                // playlist was produced.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; PLAYLIST_SAVED is ignored. STATUS must name a
                // PlaylistStatus constant or valueOf throws. Only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460578_activity_title);

        // The controls stub is filled with music_controls. NO_ID keeps the id declared in the
        // inflated layout instead of overriding it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is null-checked, so a layout without that button simply leaves it unbound.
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
        // The flag tells the RecyclerView that adapter changes do not resize it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconIndex == -1) {
            iconIndex = AppTheme.getThemeId(this);
        }

        // True when a metadata fetch was in progress at save time. Together with showingTrackInfo
        // it sets the load's max age to 0 below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            restoringTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is pushed back to the view at once, before any service broadcast
            // arrives.
            currentTrackTitle = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }
            // Restores the pending-progress flag, the refresh-action flag and the expandable flag.
            // The playlist branch below may overwrite the last two.
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is made. The activity
        // only restores its flags and, while an expansion runs, shows the refresh progress. The
        // PLAYLIST_* broadcast then delivers the result.
        boolean loading = Audio460578_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460578_track_types, R.array.Audio460578_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to one day old is accepted. The max age is 0 when a
                // track-info dialog is shown or being fetched.
                long maxPlaylistAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460578/playlist_22";
                expander = expander.addTracks(Audio460578.this, R.array.Audio460578_track_files, R.array.Audio460578_track_titles, R.array.Audio460578_track_descriptions, R.array.Audio460578_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio460578.this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept. Only a fresh launch recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460578_track_types, R.array.Audio460578_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460578_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Play hands the activity's playlist to the service and sends the play action for the
     * playlist's current index, or 0 without a playlist. Pause and stop forward their actions.
     * Prev and next move within the service's playback or the local cursor. Shuffle and repeat
     * cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio460578.this, audioService.getClass());
                // PLAYER_TYPE is always sent as 0 from this activity.
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460578_activity_title);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio460578.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio460578.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing this playlist, the service moves. Otherwise only the local
            // cursor moves and the list is redrawn to show it. Without a playlist a toast reports
            // the error.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio460578.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio460578.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SHUFFLE and SEQUENTIAL; any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the service holds the same playlist as the activity, as decided by
     * isSamePlaylist, not necessarily the same object.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only for playback of this playlist. Playback of another playlist
        // still shows play.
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

    /**
     * SEQUENTIAL sets the plain shuffle drawable tinted secondaryColor. SHUFFLE keeps the current
     * drawable and tints it primaryColor. Any other value falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorEnabledButton;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorEnabledButton = secondaryColor;
                    break;
                case SHUFFLE:
                    colorEnabledButton = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorEnabledButton, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable, ONE_TRACK the repeat-one drawable. Only
     * OFF is tinted secondaryColor. For ALL_TRACKS, the colorPrimary filter set inside the case is
     * replaced by the primaryColor filter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorEnabledButton;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorEnabledButton = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorEnabledButton = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorEnabledButton = ThemeUtils.resolveColor(Audio460578.this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorEnabledButton);
                    colorEnabledButton = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorEnabledButton, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local playlist first, then the service's. The service copy is reshuffled only
     * when its order differs from the local one, so when both refer to one object it is shuffled
     * once. The mode is written with commit, which blocks until stored, and a toast appears only
     * for non-empty text.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the preferences, in that
     * order. A null or empty toastText, as from the options menu, shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString(KEY_PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The toast starts with an empty message; each call sets the real text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio460578.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The title is recorded even when the view cannot be found, so later comparisons still see the
     * latest value.
     */
    private void setTrackTitle(String title) {
        currentTrackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager with an empty named playlist that carries the current modes and owner
     * class, then passes the resource-array ids for it to expand and save. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460578_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460578/playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio460578_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460578_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460578_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460578_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460578_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A named preference file for shuffle and repeat. The scroll position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because OFF is the default, a non-null preferences object always
     * yields a mode, and the playlist or service fallbacks apply only when it is null. Example:
     * with nothing stored, the result is OFF even if the service repeats all tracks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    /**
     * Same lookup as getRepeatMode: the stored value, else SEQUENTIAL as its default, with
     * playlist and service fallbacks only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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

    /**
     * valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_SCROLL_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also records the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_SCROLL_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Flipped on each BlinkTimer tick so that the current-time label alternates between visible
     * and invisible.
     */
    private boolean timeVisible = false;
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Asks the manager to read the saved playlist file if it is no older than
     * maxPlaylistAgeMillis. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.action.LOAD", null, Audio460578.this, Audio460578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    // Without the refresh item yet, remembers to start once the options menu is created.
    private void startRefreshAnimation() {
        // progressActive ends up true only when the item was missing, and onCreateOptionsMenu then
        // calls this method again.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressActive = startWhenReady;
    }

    /**
     * Also clears the pending flag, so a menu created later does not restart the progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * True for a non-null string that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null string counts as new.
     */
    private boolean hasNewHtml(String latestErrorPageHtml) {
        return latestErrorPageHtml != null && !latestErrorPageHtml.equals(lastBadHtml);
    }

    /**
     * Clears the fetch bookkeeping, then posts to the handler, which removes the progress dialog,
     * fills the dialog fields and shows DIALOG_TRACK_INFO. The metadata is compared to
     * TrackMetadata.empty() by reference. Artist, album and year are always blank from here, so
     * those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio460578.DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String icyName = trackInfo.getSongTitle();
                        // When the metadata has a song title, it follows the item title after a
                        // blank line. Example: item "Radio" with song "Tune" gives "Radio", an
                        // empty line, then "Tune".
                        trackInfoTitle = icyName.length() > 0 ? item.title + newline + newline + icyName : item.title;
                        // trackInfo.status other than 0 gives the online string, 0 the offline
                        // string. The listener counts and bitrate follow on separate lines.
                        shoutcastText = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String latestErrorPageHtml = item.uri;
                    hasNewHtml(latestErrorPageHtml);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back-press
     * or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, with an explanation first
     * when Android advises one, or runs setAsSound at once if it is already granted. The sound
     * type doubles as the request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean explanationNeeded = ActivityCompat.shouldShowRequestPermissionRationale(Audio460578.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explanationNeeded) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still equals type here unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio460578.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio460578.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: map the request code to its RingtoneManager type and
            // clear the pending state. Unknown codes do nothing.
            switch (type) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the write-settings requirement and, on OK, opens the system screen for this
     * package. onActivityResult continues with the storage step when the user returns. Cancel or
     * back clears the pending request.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M no runtime check exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A grant runs setAsSound with the index remembered before the request. A denial or an empty
     * result does nothing. The pending state is cleared after every outcome, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is pending,
     * the flow moves on to the storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share is pinned to the action bar when enabled, otherwise removed. The refresh item is kept
     * only when needRefreshAction is set, and a progress start deferred earlier runs now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens. Repeat defaults to the off item for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem radio = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radio = subMenu.findItem(id);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices apply the mode but leave handled false, so super also sees them. Repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean handled = false;

        switch (mi.getItemId()) {
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio460578.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the first source available: the service's now-playing text
            // plus a remote item's URI, then the local current track's description, then the app
            // name. Example: now playing "Song" from a remote item yields the listening_to text
            // followed by a space and the URI.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, iconIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView can restore
                // it when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460578_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio460578.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    /**
     * Builds "title (album, artist, year)", omitting missing parts, then appends the URI for
     * remote items. Without a title it uses the URI, or empty text. Example: title "Song", no
     * album, artist "A", year "1999" gives "Song (A, 1999)". The result is always wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio460578.this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio460578.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio460578.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so it is built again next time. This happens only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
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
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The anonymous listener captures the item through setArguments, so
                            // the callback shows the item it was created for.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                private AudioItem trackInfoItem;

                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(trackInfoItem, metadata);
                                }

                                TrackInfoTask.Listener setArguments(AudioItem audioItem) {
                                    trackInfoItem = audioItem;
                                    return this;
                                }
                            }.setArguments(item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            private AudioItem trackInfoItem;

                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(trackInfoItem, metadata);
                            }

                            TrackInfoTask.Listener setArguments(AudioItem audioItem) {
                                trackInfoItem = audioItem;
                                return this;
                            }
                        }.setArguments(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFile = item.uri;
                                // The asset path joins the playlist folder and the item's URI.
                                // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; an empty or
                                // null folder leaves just "a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : "Audio460578/playlist_22";
                                String filePath = assetFile;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filePath = assetFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                                AssetFileDescriptor[] files = {descriptor};
                                assetInfoTask.execute(files);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider line and text are shown only when the text is
                // non-empty and hidden otherwise, so the dialog lists only known fields.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; otherwise the restored offset could exceed the content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(Audio460578.this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, Audio460578.this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460578.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, currentTrackTitle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets restoreScrollPosition return to the same row after the activity comes
        // back.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460578_PlaylistManager.readStatus(Audio460578.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio460578_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together because onStart binds them together under the same
        // flag.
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdPolicy.isAllowed(Audio460578.this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio460578_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        int itemIndex = mi.getItemId();
        if (itemIndex != RecyclerView.NO_POSITION) {
            switch (mi.getGroupId()) {
                case MENU_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_RINGTONE:
                    // Ringtone, notification and alarm each obtain the write-settings permission
                    // first, then storage permission, before setAsSound runs.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemIndex);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_WRITE_STORAGE_ALARM, itemIndex);
                        } else {
                            requestSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemIndex);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String message = null;

                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                message = describeTrack(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppTheme.getAppName(this, iconIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Wraps a play intent for this track in a PendingIntent with its own request code
                // from IdGenerator, so different queued tracks do not share one PendingIntent. The
                // cache service fires it after downloading. Only downloadable, non-live items are
                // queued.
                case MENU_ADD_TO_QUEUE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, Audio460578.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460578_PlaylistManager.getPreferencesName());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio460578_PlaylistManager.createLoadIntent(Audio460578.this, PLAYLIST_FILENAME);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio460578.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(Audio460578.this, requestCode, intent, 0);

                            if (playIntent != null) {
                                // The bound service is called directly. Without it, the download
                                // is sent as a start command carrying the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                    download.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(download);
                                }
                                getEventName();
                                getString(R.string.Audio460578_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay, using the bound service when present and a
                // DOWNLOAD start command otherwise.
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent download = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                download.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(download);
                            } else {
                                cacheService.queueDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_REMOVE_FROM_CACHE: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case MENU_PLAY:
                case MENU_CONTINUE:
                    playTrack(itemIndex);
                    getEventName();
                    getString(R.string.Audio460578_activity_title);
                    break;
                // Pause and stop apply only when the selected row is the current track of the
                // playlist the service is playing.
                case MENU_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio460578.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio460578.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart resets the item's cached size to 0. If the row is the current track,
                // playback also seeks to 0. Only when something changed is the list redrawn.
                case MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the item's cached file, directly or through a DELETE start command when
                // the service is not bound.
                case MENU_REMOVE_FROM_LOCAL_CACHE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent delete = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                startService(delete);
                            } else {
                                cacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(mi);
            }
            return true;
        }

        return super.onContextItemSelected(mi);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        String appName = "Audio".toLowerCase();
        return appName + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460578_activity_title);
    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * primaryColor comes from the given color, or, when it is -1, from the toolbar theme's text
     * color. secondaryColor starts equal to primary and is derived from the toolbar theme when one
     * is set. All control icons and time labels are then tinted.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1) {
            primaryColor = textColor;
        } else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColorSecondary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = toolbarTextColorSecondary;
            }
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Hands the given playlist to the service while keeping the service's current track. If the
     * service's playlist no longer matches but is the same playlist, the playing item's index is
     * found in the new copy, first by item and then by URI. A different playlist returns early and
     * leaves the service untouched. Example: the service plays item X at index 2, X is at 5 in the
     * new copy, so the current index becomes 5.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int playingTrackIndex = servicePlaylist.getCurrentIndex();
                    if (playingTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingTrackIndex = playlist.indexOf(item);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(playingTrackIndex)) {
                        playlist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // The service's playback state is copied in even when no index search was needed.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the local current index first, then resolves the item through the adapter; without an
     * adapter item or service nothing plays. Dropping trackTitleView forces setTrackTitle to look
     * up the view again. If the service is not bound yet, the play intent is also used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio460578.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the scroll
     * row. Autoplay runs once both a playlist and a service exist: the requested track, or track 0
     * when only autoPlayPending is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistLoading = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another
                // playlist, so an active session of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoading)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistLoading = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoading)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resets only the bar and the current time; the total time and title stay as they are.
     */
    private void resetSeekBarAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. The callers here pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    /**
     * Refuses when storage is not mounted, the index is invalid, the item is a live stream, or a
     * ringtone is requested on a device without telephony; each case shows a toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache record with the file
     * on disk and with the service's playback. needNotify records whether anything changed so that
     * onPostExecute redraws once. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio460578 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needNotify = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The two setting flags steer the reconciliation: with deleteAfterPlay, a
                // downloaded record is trusted only while its file exists; with
                // playAfterDownloadingFromQueue, QUEUED items are queued again.
                boolean deleteAfterPlay = CacheSettings.isCacheEnabled();
                boolean playAfterDownloadingFromQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the playing playlist, AudioItem.empty() stands for the current item,
                    // so matchesPlayingItem is decided by isSameAs against it.
                    AudioItem playingAudioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioItemUri = item.uri;
                            boolean matchesPlayingItem = item.isSameAs(playingAudioItem);
                            if (activity.cacheService.hasCacheItem(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);
                                // A record flagged downloaded keeps the flag only if
                                // deleteAfterPlay is set and its file exists. Example: flag set,
                                // deleteAfterPlay false, so the flag is cleared and the list is
                                // redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(deleteAfterPlay && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(audioItemUri, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteAfterPlay && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, not after them.
                                CacheItem.CacheState state = cacheItem.state;
                                if (playAfterDownloadingFromQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !matchesPlayingItem) {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            // The current item of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service's live state.
                            if (playingPlaylist) {
                                if (matchesPlayingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                            needNotify = true;
                                        } else {
                                            activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                            needNotify = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the downloaded-flag reconciliation runs;
                    // playback marks are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioItemUri = item.uri;
                            if (activity.cacheService.hasCacheItem(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);
                                if (cacheItem.downloaded) {
                                    if (deleteAfterPlay && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(audioItemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (deleteAfterPlay && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(needNotify);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needNotify = (Boolean) result;
            boolean notify = needNotify.booleanValue();
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Launch-intent extras: the track to autoplay, and a flag onCreate reads but does not act on.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Name of the SharedPreferences file holding the shuffle and repeat modes.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev717264.app887919.AudioActivity";
    /**
     * The stored values are enum constant names, read back with valueOf.
     */
    private static final String KEY_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * File names handed to the cache service and the playlist manager.
     */
    private static final String PLAYLIST_CACHE_FILE = "Audio460578_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio460578_playlist.json";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_SCROLL_INDEX = "listIndex";

    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String CACHE_SETTINGS_FILE = "audio_cache.dat";
    /**
     * Context-menu group ids that double as the action selector in onContextItemSelected; the menu
     * item id carries the row index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_ADD_TO_QUEUE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_REMOVE_FROM_CACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_CONTINUE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_REMOVE_FROM_LOCAL_CACHE = 19;

    private static boolean sFirstRun = true;
    private static AdGate sAdPolicy = new AdGate();
}

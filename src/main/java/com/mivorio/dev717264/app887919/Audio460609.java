/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService tracks downloads. onStart
 * binds both services and registers local broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync task, unbinds and unregisters, so those calls must stay paired. Playlist
 * changes arrive from the playlist manager service as broadcasts and are pushed to the audio
 * service when it has no list or plays the same one; w() tests that shared ownership and gates
 * many controls. Repeat and shuffle modes persist in shared preferences, and context-menu group
 * ids choose among track info, sound setting, sharing, download and playback actions.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implements View.OnClickListener for the transport buttons and indicators, and the adapter's
 * context-menu and item-click callbacks, so the buttons and the playlist adapter call back into
 * this activity.
 */
public class Audio460609 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the remembered sound change.
     */
    private static final int ACTION_WRITE_SYSTEM_SETTINGS = 50;

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate sAdGate = new MivorioActivity.AdGate();

    /**
     * Last primary color from applyColors, used as the music controls background; stays 0 until a
     * color other than -1 arrives.
     */
    private int backgroundColor;
    /**
     * Mirror of the last text passed to setTrackTitleText, kept even when the title view is
     * missing. It is saved as StatusText, and several paths compare it with the no_track string to
     * decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null before the first connection,
     * so callers null-check it or go through w().
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and executed on every cache-service connection, then cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog fields: written just before showDialog(2), read by onPrepareDialog, and
     * saved and restored with the instance state so the dialog can be refilled after recreation.
     * trackInfoScrollY is reapplied to the dialog's scroll view after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value makes
     * onPrepareDialog start a lookup, and it is saved as GettingTrackInfo. It is reset to null
     * when a lookup finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml against a stream uri; a live stream whose uri equals it skips the
     * network lookup. Volatile, and saved and restored across recreation.
     */
    volatile String lastBad7Html;
    /**
     * True when the list comes from expanding the track resources instead of being built directly;
     * it enables the refresh action, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is about to show until its OK or cancel; onPrepareDialog fills
     * dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share paths use it to
     * get the app name.
     */
    int themeId = -1;

    private Playlist playlist;
    private PlaylistLoader pendingCache;
    /**
     * Looked up again by updatePlaybackUi on each call and cleared in onStop, so the receiver and
     * progress updater stop touching a stale view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached lazily by setTrackTitleText; cleared in onStop and after playTrack starts a track,
     * forcing the next title update to look the view up again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // If we need to ask for permission to modify settings or write to the SD card, we remember our
    // intended action here until the permission is granted or denied.
    private int pendingPermissionType = -1;
    /**
     * -1 in either field means nothing is pending; the paths that finish or abandon a request
     * reset both together.
     */
    private int pendingTrackIndex = -1;

    /**
     * STREAM until onStart reads the stored player type.
     */
    private PlayerType playerType;
    /**
     * Reused by showToast, which only creates a Toast the first time and then changes its text.
     */
    private Toast toast;
    /**
     * Tint for active controls and for the shuffle and repeat icons when on; the inactive tint
     * marks them when off. applyThemeColors recomputes both in onCreate, so the constructor values
     * do not last past it.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * serviceBound follows the connection callbacks; bindRequested is set when a bind is issued,
     * so onStart does not bind twice while a connection is still pending. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches for the context menu entries, the share action and the sound setters; only
     * the constructor assigns them, all to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean contextShareEnabled;
    private boolean shareEnabled;
    /**
     * Flag read and toggled by visibilityBlinker on each tick.
     */
    private boolean timeVisible;

    /**
     * Created in the constructor on the thread building the activity; lookup listeners post their
     * dialog changes through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once:
     * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and the
     * service resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Only sets defaults; views and services are wired later in onCreate and onStart.
     */
    public Audio460609() {
        super();

        playerType = PlayerType.STREAM;
        toast = null;

        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;

        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        contextShareEnabled = true;
        shareEnabled = true;

        timeVisible = false;

        handler = new Handler();
    }

    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED adopt the manager's
     * static current playlist, NOT_LOADED starts an expansion, and an ERROR carrying status
     * ERROR_EXPANDING stops the spinner; PLAYLIST_SAVED is registered but reaches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;

            // Swap pending playlist for current playlist and trigger a refresh from the updated
            // playlist.
            if ("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist if it has none or is managing this one.
                boolean replacePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember some information before replacing the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // replacePlaylist and both modes are read while playlist still holds the old list,
                // because afterwards isSamePlaylist would compare against the new one and the mode
                // getters could fall back to the new list's values.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Pick up the pending playlist.
                newPlaylist = Audio460609_PlaylistManager.getCurrentPlaylist();
                // Null means the manager holds nothing, and the current list and service are left
                // alone.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes computed above, preferences first, override whatever the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the views refresh, so the loaded list already carries the
                    // service's current index and player state when the adapter redraws it.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only LOADED writes the list back; EXPANDED skips this step because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // applyLoadedPlaylist may already have handed the list over; this repeats it
                    // for a service that had no list or the old one, resetting the start position.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap, updatePlaybackUi sees the new list, so w() reflects whether
                    // the service now plays it.
                    updatePlaybackUi();

                    // A paused service keeps its blinking time display after the list is replaced.
                    if (audioService != null && w() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (visibilityBlinker != null) {
                            visibilityBlinker.start();
                        }
                    }
                }
            }

            // Time to expand.
            else if ("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the list is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }

            // Pick up the pending playlist, but do not save it.
            else if ("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The service gets the new playlist if it has none or is managing this one.
                boolean replacePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Remember some information before replacing the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Pick up the pending playlist.
                newPlaylist = Audio460609_PlaylistManager.getCurrentPlaylist();
                // Same steps as LOADED without the save; afterwards the spinner started by
                // expandPlaylist is stopped whether or not a list arrived.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the current track of the service when its playlist is replaced by the loaded one.
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            // Nothing happens without a connected service or a list. Callers assign playlist
            // before calling, so playlist and loadedPlaylist are the same object here.
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // When the service's list matches this one, its index is left as it is;
                    // otherwise the service's list must at least be the same playlist, or the
                    // service is left untouched and the method returns.
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        // The service's own index is trusted only when the item there is the item
                        // the service is playing. Otherwise the playing item is looked up in the
                        // loaded list, first with indexOf and then by uri; with no playing item
                        // the index becomes -1. Example: service index 4 holds track X but the
                        // service plays Y; Y at loaded index 2 sets index 2.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = loadedPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the loaded list's own current
                        // index.
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Copies the service's playback state into the list so the rows can show it.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // Also reached when the service had no list at all, so such a service receives the
                // loaded list.
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Starts the spinner by expanding the refresh action view; despite the name it never stops it.
     * Without the menu item yet, the request is remembered in startProgressWhenReady.
     */
    private void toggleRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and drops any remembered request, so no spinner
     * starts later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the transport area from the service: disabled and zeroed when the service is
     * missing or plays another list, otherwise seek range, times and title from the service,
     * followed by the seek listener and the play/pause buttons.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: with the service on another screen's list, this screen shows no track
            // instead of that list's progress.
            if (audioService == null || !w()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showCurrentTimeView();
                // recyclerView is set in onCreate, which runs before any call reaches here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared; before that only
            // the progress is zeroed.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is filled from the service only when empty or showing no_track, so a
                // message set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                String status;
                int position = audioService.getCurrentPosition();
                // -1 marks an unknown position or duration and is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    status = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    status = "0:00";
                }
                setCurrentTimeText(status);

                int duration = audioService.getDuration();
                String totalDuration;
                if (duration != -1) {
                    totalDuration = TimeFormatter.format(duration);
                } else {
                    totalDuration = "0:00";
                }
                setTotalTimeText(totalDuration);

                // Starts the once-a-second refresh; progressUpdater re-posts itself while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Sending seek updates when the user moves the seek slider.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int position,
                                              boolean fromUser) {
                    // fromUser skips changes made by setProgress. The seek is sent only when the
                    // service plays this list, but the time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (w()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // audioService is non-null here because the null case returned above.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list travels to the manager through its static current playlist, set before the SAVE
     * service starts so the service can read it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.action.SAVE",
                null, this, Audio460609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460609_playlist.json");
        Audio460609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops any pause blinking and leaves the time visible; without both objects nothing changes.
     */
    private void showCurrentTimeView() {
        if (visibilityBlinker != null && currentTimeView != null) {
            visibilityBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect, takes the service from the binder, updates the UI and joins the service to this
     * screen's list; disconnect only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Maintain pause blinking.
            if (audioService != null && w()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (visibilityBlinker != null) {
                        visibilityBlinker.start();
                    }
                }
            }

            // Hooking the service to the playlist.
            if (playlist != null && audioService != null) {
                // An empty service adopts this list without autoplay. A service already on the
                // same playlist keeps its own instance, and this screen switches to it so both
                // share one object and its current index.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // The launch-requested track plays only when the service is stopped, or paused on
                // another list, so a track already playing here is not restarted; the request is
                // dropped either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn after the service is known, because the mode getters can fall
            // back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switchCache and mergeAndDelete run before the sync task starts, so the task
     * reads the cache after both calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460609_cache.dat");
            // A new task per connection; owner must be set before execute because doInBackground
            // reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio460609.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Each tick flips the time view: with timeVisible false it is hidden and the flag becomes
     * true, so the next tick shows it again. showCurrentTimeView and onDestroy stop it.
     */
    private BlinkTimer visibilityBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible)
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Mirrors the audio service's broadcasts in the transport area and redraws the list on state
     * changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's list, so another
            // screen's playback does not change this one.
            if (!w()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the extra has to carry a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        // After a stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                    }
                    break;

                    // Paused keeps the last position and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (visibilityBlinker != null) {
                            visibilityBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows redraw after every state change so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped until updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title currently reads no_track.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }
                setTrackTitleText(s);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message; a missing message leaves the title
                // alone.
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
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
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * service's state, off the main thread. doInBackground returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio460609 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            // Without a list or cache service nothing is checked and the result is false, so no
            // redraw follows.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return Boolean.FALSE;
            }

            // Read once per run; with the file cache disabled no downloaded file counts as
            // present, so every downloaded flag gets cleared.
            final boolean fileCacheEnabled = CacheSettings.isCacheEnabled();
            final boolean fileCacheAllowed = CacheSettings.isAutoDownloadEnabled();

            // Set whenever the cache was changed, so the list gets refreshed afterwards.
            boolean modifiedCache = false;

            boolean isPlaylistLoaded;
            boolean isCurrentTrack;

            if (owner.audioService != null) {

                // The current track only counts if the service plays this playlist.
                isPlaylistLoaded = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                AudioItem currentItem;
                // When the service plays another list, an empty item is compared instead, so the
                // loop does not use that list's playing item.
                currentItem = (isPlaylistLoaded) ?
                        owner.audioService.getCurrentItem() :
                        AudioItem.empty();

                int size = owner.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Allow operations to be canceled.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String itemUri = item.uri;
                    // Computed per item before the cache checks and reused for the state update at
                    // the end of the loop.
                    isCurrentTrack = item.isSameAs(currentItem);

                    // Items without a cache entry only reach the current-track update below.
                    if (owner.audioCacheService.hasCacheItem(itemUri)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                        // Test the assumption for items marked as downloaded.
                        if (cacheItem.downloaded) {
                            // A downloaded flag needs the cache enabled, a non-empty file name and
                            // an existing file; otherwise the flag is cleared. Example: fileName
                            // a.mp3 whose file was deleted clears the flag and marks the list for
                            // redraw.
                            boolean validatedPath = (fileCacheEnabled &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (!validatedPath) {
                                // The file has been removed. Clear the cache item.
                                owner.audioCacheService.setItemDownloaded(itemUri, false);
                                modifiedCache = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // The state says DOWNLOADED but the flag is unset: the flag is set
                            // when the file exists, otherwise the state falls back to NONE; either
                            // way the entry changed.
                            boolean validatedPath = (fileCacheEnabled &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (validatedPath) {
                                owner.audioCacheService.setItemDownloaded(itemUri, true);
                            } else {
                                owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                            }

                            modifiedCache = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries are handed back to the download queue when automatic
                        // downloads are allowed, skipping live streams and items that cannot be
                        // downloaded.
                        if (fileCacheAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.queueDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // Only the current track of the service may stay marked as playing.
                            boolean skip = false;
                            // Only the service's current item in this list may keep PLAYING or
                            // STREAMING; any other such entry drops to STOPPED.
                            if (isPlaylistLoaded) {
                                if (isCurrentTrack) {
                                    skip = true;
                                }
                            }

                            if (!skip) {
                                owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                modifiedCache = true;
                            }
                        }
                    }

                    // The current item's state is set from the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; a stopped service changes nothing here.
                    if (isPlaylistLoaded && isCurrentTrack) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                            }
                            modifiedCache = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                            modifiedCache = true;
                        }
                    }
                }
            }

            // Without the audio service, only check that the downloaded files still exist.
            else {
                int size = owner.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Allow operations to be canceled.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String itemUri = item.uri;

                    if (owner.audioCacheService.hasCacheItem(itemUri)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                        // Test the assumption for items marked as downloaded.
                        if (cacheItem.downloaded) {
                            boolean validatedPath = (fileCacheEnabled &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (!validatedPath) {
                                // The file has been removed. Clear the cache item.
                                owner.audioCacheService.setItemDownloaded(itemUri, false);
                                modifiedCache = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean validatedPath = (fileCacheEnabled &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) &&
                                    new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (validatedPath) {
                                owner.audioCacheService.setItemDownloaded(itemUri, true);
                            } else {
                                owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            modifiedCache = true;
                        }
                    }
                }
            }
            // Autoboxed; a loop that stops early on cancel still reports the changes made so far.
            return modifiedCache;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or a run without changes skips the redraw.
            Boolean modifiedCache = (Boolean) result;
            if (!isCancelled() && modifiedCache && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void applyColors(int primaryColor, int offsetColor) {
        // -1 keeps the current background; the offset color goes to applyThemeColors, where -1
        // means derive the tint from the toolbar theme.
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(offsetColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int selectedPosition) {
        // Menu items carry the track position as item id and the action as group id: 6 track info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            AudioItem selectedItem = playlist.getItem(selectedPosition);

            // Show the track title and set up the track info context menu item.
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, selectedPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, checked through y().
            if (ringtoneEnabled && y()) {
                contextMenu.add(1, selectedPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, selectedPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, selectedPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                contextMenu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
            }
        }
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
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio460609_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460609_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Reloads the banner into the content ad layout after the base reload.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: with permission, the remembered sound change
        // continues to the storage permission step; without it, the request is dropped.
        if (requestCode == ACTION_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Transport buttons and mode indicators; other views fall to default.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play moves the service onto this list before starting, so the play action
                    // uses this screen's current index; a null list sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getString(R.string.Audio460609_activity_title);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // With the service on this list, previous and next go to the service; otherwise only
            // the local cursor moves and the rows redraw, with a toast when there is no list.
            case R.id.prev:
                if (w()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (w()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between two modes; repeat below cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index.
        int trackIndex = item.getItemId();
        // -1 marks items not created by onCreateItemContextMenu, which go to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track Info.
        if (groupId == 6) {
            // Opening dialog 3 makes onPrepareDialog start the lookup, reading the trackInfoItem
            // set here.
            if (playlist != null) {
                AudioItem audioItem1 = playlist.getItem(trackIndex);
                if (audioItem1 != null) {
                    trackInfoItem = audioItem1;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem audioItem;
        Intent i;
        switch (groupId) {
            case 1:
                // Sound settings need two permissions in order: system write settings first, then
                // storage. Example: an alarm on track 5 without write access calls
                // requestWriteSettingsPermission(3, 5), and onActivityResult later continues with
                // requestStoragePermission(3, 5).
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (contextShareEnabled) {
                    // Share builds plain text from the item, falling back to listening_to with the
                    // app name when that text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String track = formatTrackInfo(item1);
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download the track and play it when done.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Group 11 downloads and then autoplays; live streams and items that cannot be
                    // downloaded are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps them distinct, because
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same one.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The play intent names this track, the playlist id and the manager
                        // prefix, so the service can start playback later without this activity.
                        Intent baseIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null, this, AudioService.class);
                        baseIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                        baseIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                        if (audioPlaylist != null) {
                            baseIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    audioPlaylist.playlistId);
                        }

                        baseIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460609_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            baseIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }

                        // A nested PendingIntent that reloads the saved playlist file rides along,
                        // so the service can recover the list.
                        Intent loadIntent = Audio460609_PlaylistManager.buildLoadIntent(this, "Audio460609_playlist.json");
                        baseIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, baseIntent, 0);
                        // A connected cache service gets the call directly; otherwise the DOWNLOAD
                        // action starts the cache service with the same autoplay intent.
                        if (pendingIntent != null) {
                            // Use the cache service directly if it is connected.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                i = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio460609_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download the track.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 only downloads: queued directly when the cache service is
                        // connected, otherwise sent as a DOWNLOAD action with autoplay off.
                        if (audioCacheService == null) {
                            i = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Group 13 cancels a download and needs the connected cache service.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(trackIndex);
                getAnalyticsEventName();
                getString(R.string.Audio460609_activity_title);
                break;

            // Pause the current track.
            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop the current track.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind the track to its start.
            case 18:
                // Rewind seeks the service to 0 when the row is the playing track, and with a
                // cache service also resets the stored item size to 0; the rows redraw after
                // either change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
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

            // Delete the downloaded file.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Group 19 deletes the downloaded file, directly or through a DELETE
                        // action when the cache service is not connected.
                        if (audioCacheService == null) {
                            i = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast receivers are registered in onStart and removed in onStop through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460609_activity_title);

        // The controls stub is inflated with music_controls; since the inflated id is NO_ID, the
        // inflated root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        // Restoring brings back the track info dialog state and the refresh flags, and repaints
        // the title from the saved text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // A load or expansion already in progress is left to finish and report through
        // PlaylistManagerReceiver.
        if (!Audio460609_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list expands is decided from the track type and file resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460609_track_types,
                    R.array.Audio460609_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; any age will do while track info is being shown.
                long maxAge = ((showingTrackInfo) || (trackInfoItem != null)) ?
                        0L : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Build the playlist straight from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same name, source and modes as expandPlaylist uses, but the list is built here
                // directly and no save happens.
                expander.name = "Audio460609/playlist_53";
                expander = expander.addTracks(this,
                        R.array.Audio460609_track_files,
                        R.array.Audio460609_track_titles,
                        R.array.Audio460609_track_descriptions,
                        R.array.Audio460609_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came from the saved state; on a fresh start they are
            // computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460609_track_types,
                        R.array.Audio460609_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The expansion is still running; show the refresh spinner until it reports back.
            if (Audio460609_PlaylistManager.isExpanding(this)) {
                toggleRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Remember the current rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; both get
        // their content in onPrepareDialog.
        switch (dialogId) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // refilled after recreation.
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

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Set up a listener so we can terminate the task
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the lookup also removes the dialog, so the next showDialog(3)
                        // creates it anew and onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Put the share button on the action bar if it's enabled.
        if (shareEnabled) {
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

        // Show the refresh option if needed.
        if (needRefreshAction) {
            // The refresh item stays for expandable lists; a spinner requested before the menu
            // existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup task and stops the blink timer before the base teardown; audioService
        // is dropped here, while the unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        visibilityBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text: with a prepared service, listening_to with the now-playing text plus
                // the item's uri when remote; otherwise the list's current item through
                // formatTrackInfo; and if all that is empty, listening_to with the app name.
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String playerStatus = audioService.getNowPlayingText();
                    if (playerStatus != null && playerStatus.length() > 0 &&
                            !playerStatus.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, playerStatus);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = formatTrackInfo(playlist.getCurrentItem());
                }
                String fullMessage = (status.length() == 0) ?
                        getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) :
                        status;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);
                startActivity(shareIntent);
            }
            handled = true;
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle menu items set the mode but leave handled false, so the base class also
                // sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a list; without one they fall through to the base class.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh stores the scroll position first, so the re-expanded list opens at the
                // same place.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio460609_activity_title);
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the top row for the next refreshPlaylistView.
        saveScrollPosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Show the title, or a placeholder if there isn't one.
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    String infoString = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle;
                    trackInfoTextView.setText(infoString);
                }

                // Update the artist text.
                final TextView trackInfoTextView21 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist, album, year, shoutcast and description, hides its heading,
                // line and text when its value is empty and shows them otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.VISIBLE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView21 != null) {
                        trackInfoTextView21.setText(trackInfoArtist);
                        trackInfoTextView21.setVisibility(View.VISIBLE);
                    }
                } else {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.GONE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView21 != null) {
                        trackInfoTextView21.setVisibility(View.GONE);
                    }
                }

                // Update the album text.
                final TextView trackInfoTextView1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.album_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.VISIBLE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView1 != null) {
                        trackInfoTextView1.setText(trackInfoAlbum);
                        trackInfoTextView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.album_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.GONE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView1 != null) {
                        trackInfoTextView1.setVisibility(View.GONE);
                    }
                }

                // Update the year of release.
                final TextView trackInfoTextView11 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.year_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.VISIBLE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView11 != null) {
                        trackInfoTextView11.setText(trackInfoYear);
                        trackInfoTextView11.setVisibility(View.VISIBLE);
                    }
                } else {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.year_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.GONE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView11 != null) {
                        trackInfoTextView11.setVisibility(View.GONE);
                    }
                }

                // Update the shoutcast data.
                final TextView trackInfoTextView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.VISIBLE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView2 != null) {
                        trackInfoTextView2.setText(trackInfoShoutcast);
                        trackInfoTextView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.GONE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView2 != null) {
                        trackInfoTextView2.setVisibility(View.GONE);
                    }
                }

                // Update the description and restore the scroll position.
                final TextView trackInfoTextView3 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.description_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.VISIBLE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView3 != null) {
                        trackInfoTextView3.setText(trackInfoDescription);
                        trackInfoTextView3.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out.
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
                    View trackInfoArtistHeader = trackInfoView.findViewById(R.id.description_heading);
                    if (trackInfoArtistHeader != null) {
                        trackInfoArtistHeader.setVisibility(View.GONE);
                    }
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView3 != null) {
                        trackInfoTextView3.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                final AudioItem audioItem = trackInfoItem;
                // With no item the dialog is removed through a posted call, after this prepare
                // step returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams fetch stream metadata only when their uri differs from
                // lastBad7Html; otherwise the info dialog opens with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                    break;
                }

                trackInfoItem = audioItem;
                // For other items the listener clears the task references, then posts the switch
                // from dialog 3 to dialog 2, taking the title from the metadata or else the item,
                // and the description from the item.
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
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors; everything else is fetched by uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3". Before the playlist
                        // has loaded, as after recreation, the folder this screen's playlist uses
                        // is taken.
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio460609/playlist_53";
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, such as a compressed asset; the catch then clears the
                        // lookup and removes the dialog.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes, which come from preferences
        // through the getters.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleModeSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the state of the repeat menu item variations.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type given to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm, which setTrackAsSound receives as 4.
        switch (requestCode) {
            case 1: {
                // If the request is canceled, the accompanying args are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
            }
            break;

            default:
                // Other codes go to the base class, yet the pending fields are still cleared
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done for now.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If this activity expands its own playlist, see what happened while away.
        if (playlistExpandable) {
            // Expandable lists check the manager's stored status on return: EXPANDED expands
            // again, SAVED reloads the file with a 24-hour max age, and any other status keeps the
            // current list.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio460609_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is saved only while dialog 2 shows; otherwise restoring yields the
        // default 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connect to the audio service.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio and cache services once per start; bindRequested guards against a second
        // bind while the connection is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so these two binds and the two
            // unbinds in onStop stay paired.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts of the services.
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so start and stop pair up.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up interface with current audioService connection status.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an updated playlist for the next time.
        if (playlistExpandable && !Audio460609_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only when the list is expandable and the manager is neither saving nor
            // expanding.
            savePlaylist();
        }

        // Cancelling here stops the sync task before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also a bind still waiting for its connection. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text for an item, wrapped in listening_to. Example: title T, artist A, year Y
     * gives T (A, Y); for a remote item its uri follows after a space. Without a title the uri
     * alone is used, and a null item gives an empty argument.
     */
    private String formatTrackInfo(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Add the artist, album and year if any of these are known.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The order is artist, album, year, joined with commas; a title without any of
                // them stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                // Add the link to the audio stream if it's publicly available.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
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

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to okListener, which tells them apart by its which argument; back or an
        // outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button if playing and service is managing the current playlist.
        final boolean showPause = (isPlaying && w());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String html) {
        // False for null; true when the uri differs from lastBad7Html, which decides whether
        // dialog 3 fetches stream metadata.
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Creates the adapter once and later only swaps its list, then restores the scroll position
     * and handles a pending autoplay when the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460609));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Same autoplay rule as in onServiceConnected: play only when the service is stopped
            // or paused on another list, then drop the request.
            if (autoPlayTrack >= 0) {
                boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, separate from getPreferences,
     * which keeps the scroll state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    // Get the repeat mode to show in the indicator.
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
        // apply only when no preferences object comes back.
        Playlist.RepeatMode result = loadRepeatMode();
        // No setting means get one from the playlist or the service.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, an unset preference yields SEQUENTIAL, so the fallbacks apply only
        // without a preferences object.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            // No setting means get one from the playlist or the service.
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            // valueOf throws if the stored name is not a RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age; replies are
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.action.LOAD",
                null, this, Audio460609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460609_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Show the track info dialog for a stream.
     *
     * @param item     the {@link AudioItem} to show track info for
     * @param metadata the {@link TrackMetadata} retrieved for the stream
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task references are cleared first, so dialog 3's cancel listener no longer finds a task
        // to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String trackInfo;
                    // Identity comparison with TrackMetadata.empty(): null or that object gives
                    // the plain title and no stream text.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        title = item.title;
                        trackInfo = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song.
                        title = (metadata.getSongTitle().length() > 0) ?
                                item.title + newLine + newLine + metadata.getSongTitle() :
                                item.title;

                        // Stream text lines: online or offline from status != 0, current and
                        // unique listeners, peak, max and bitrate, joined by the platform line
                        // separator.
                        trackInfo = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stash fields until the dialog opens.
                    trackInfoTitle = title;
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this list and then to the service's list, redraws the indicator, stores
     * it under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is shuffled separately unless hasSameOrder reports it already in this
        // list's order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it matches ours, which is already shuffled.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Show the status of shuffle. Only one icon conveys the state.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the icon and uses
        // the active tint.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the indicator, stores REPEAT_MODE and
     * shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Show the status of repeat. Only one icon conveys the state.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat
        // icon and differ by tint.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gate used by the service receiver, the seek listener, the play/pause buttons,
     * updatePlaybackUi and previous/next.
     */
    private boolean w() {
        // If we have a playlist and the service is managing the same playlist,
        // it has ownership of the player.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Save the list scroll position and the playlist state in the preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get the top index.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list, is stored as 0.
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            // getPreferences is per activity, so this screen keeps its own scroll position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Apply the saved list scroll position from the preferences.
     */
    private void restoreScrollPosition() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // 0 when nothing was saved.
            final int topIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Starts a manager expansion from the track resources. The template playlist is handed to the
     * manager before the intent is sent, and SAVE_AFTER_EXPANDING asks for the result in the same
     * file name that LOAD uses.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460609.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460609_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460609/playlist_53";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460609_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460609_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460609_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460609_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460609_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460609_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until EXPANDED or an ERROR_EXPANDING broadcast stops it.
        toggleRefreshSpinner();
    }

    /**
     * Checks run in order: mounted external storage, a list, a valid item, not a live stream, and
     * telephony for ringtones; a failure shows a toast and stops.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (!z()) {
            String format = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            String format = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        } else if (!y() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The service receives the item, the list's folder and the type 1, 2 or 4.
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", selectedItem);
            i.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(i);
        }
    }

    // Asks the user to allow changing the system settings, then continues in onActivityResult.
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackPosition) {
        // The pending fields hold the request while the user is in system settings; OK opens the
        // write-settings screen for this package, and the other button or a cancel clears the
        // request.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, ACTION_WRITE_SYSTEM_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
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

    // Sets the sound once the storage permission is granted; the request type is 1, 2 or 3.
    private void requestStoragePermission(int ringtoneType, int trackPosition) {
        // Stored first, because the rationale dialog and onRequestPermissionsResult read them
        // later.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackPosition;
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When a rationale is due, the dialog asks first and OK issues the request with the
            // pending type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460609.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
                return;
            }
            // The request code equals the type, so onRequestPermissionsResult knows which sound to
            // set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Already granted: type 3 maps to sound type 4 for the alarm; types 1 and 2 pass through
        // unchanged.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(trackPosition, 1);
                break;
            case 2:
                setTrackAsSound(trackPosition, 2);
                break;
            case 3:
                setTrackAsSound(trackPosition, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * color -1 derives the active tint from the toolbar theme's text color, keeping the old value
     * when the theme has none. The inactive tint starts as the active one and becomes the theme's
     * secondary color when available. Play, pause, prev, next, the title and both times get the
     * active tint; shuffle and repeat get the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, paletteId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Use a contrast color. Fall back to the active color.
        inactiveColor = activeColor;

        int paletteId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (paletteId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, paletteId), activeColor);
        }

        ImageView artwork = (ImageView) findViewById(R.id.play);
        if (artwork != null) {
            artwork.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        artwork = (ImageView) findViewById(R.id.pause);
        if (artwork != null) {
            artwork.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView mediaControl = (ImageView) findViewById(R.id.prev);
        if (mediaControl != null) {
            mediaControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        mediaControl = (ImageView) findViewById(R.id.next);
        if (mediaControl != null) {
            mediaControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Looks up the time view lazily and ignores the text while the view is missing.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws,
     * which is why request type 3 becomes 4 before reaching setTrackAsSound.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private boolean canWriteSettings() {
        boolean hasPermission;
        // Below Android M no runtime grant exists for this, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    // True if the device has telephony.
    private boolean y() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as telephony.
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is created lazily and reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Mounted external storage is required before a sound can be set.
     */
    private static boolean z() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackTitleText(String s) {
        // statusText is set even without a view, so onSaveInstanceState keeps the text.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Sets the index on this list, then plays only when the adapter has an item at that index and
     * the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Verify that this is a valid item on the list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) :
                null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            // Pass the track index.
            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);

            startService(audioIntent);
            // Dropped so the next title update finds the view again.
            trackTitleView = null;

            // Bind the service if needed.
            if (!serviceBound) {
                // While not bound, the play intent doubles as the bind intent, and the UI update
                // waits for onServiceConnected.
                bindRequested = true;
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Runs on the main thread through seekBar.postDelayed and re-posts itself each second while
     * the service plays; it stops when the service or seek bar is gone, such as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
}

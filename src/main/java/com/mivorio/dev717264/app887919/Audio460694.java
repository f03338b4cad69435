/*
 * Shows a fixed set of audio tracks as a playlist in a RecyclerView and drives a bound
 * AudioService through intents and direct calls. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved by Audio460694_PlaylistManager, whose outcome
 * comes back as local broadcasts that swap the playlist field and pass it to the service. onStart
 * binds the player and cache services and registers three local receivers, and onStop saves,
 * cancels cache syncing, unbinds and unregisters them. The fields playlist, audioService and
 * cacheService are shared by the UI callbacks, the receivers and the background CacheSyncTask.
 * Shuffle and repeat modes are stored in shared preferences and copied into both the local and the
 * service playlist, and per-track context menu actions run ringtone, share, info and cache work
 * behind permission prompts.
 */
package com.mivorio.dev717264.app887919;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
 * Three roles meet here: View clicks for the transport buttons, and the adapter's row click and
 * row context-menu callbacks. refreshPlaylistView passes this activity to the PlaylistAdapter
 * constructor for those roles, so these listeners exist only once the adapter has been created.
 */
public class Audio460694 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one ad gate, built once when the class
     * loads; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdGate adHelper;
    static {
        adHelper = new MivorioActivity.AdGate();
    }

    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a
     * receiver only while its field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, onCreate restores it, onPrepareDialog scrolls to it, and it is reset to
     * 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader cacheLoader;

    private final Handler handler = new Handler();
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is set before
     * showDialog(3), saved as a parcelable so the fetch restarts after recreation, and cleared
     * once info is shown or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose metadata fetch came back empty. isNewBadHtml compares
     * against it so that asking again for the same stream shows empty info at once instead of
     * fetching again; volatile makes writes visible to every thread that reads it.
     */
    volatile String lastBadHtml;
    private PlayerType playerType;
    /**
     * True while the track info dialog (id 2) is meant to be visible. onPrepareDialog fills the
     * dialog only when it is set, and the OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the track list comes from Audio460694_PlaylistManager rather than being built
     * directly, as decided by Playlist.isExpandable on the resource arrays. It gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found, and it is saved so a running
     * expansion keeps its spinner after rotation.
     */
    private boolean progressActive;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The six trackInfo strings are the values shown in the info dialog. They are filled either by
     * the non-stream listener in onPrepareDialog or by showTrackInfo, and they survive recreation
     * through the saved state.
     */
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, by onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and
     * a service, and is then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Requests playback of track 0 under the same rules as autoPlayTrack; onCreate always sets it
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private int backgroundColor;
    int themeId;
    private int primaryColor;
    private int secondaryColor;
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private Toast toast;
    private AudioService audioService;
    /**
     * serviceBound is set by the player connection callback. serviceBinding is set when a bind is
     * requested and stays set until onStop, so onStart binds only when both are false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Visibility the blink timer applies next to the elapsed time view; it flips on every tick.
     */
    private boolean blinkOn;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held across the permission
     * dialogs and system settings screen. The type doubles as the runtime permission request code,
     * and -1 in either field means nothing is pending.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;

    /**
     * Feature switches for the per-track context menu and the toolbar share item. All start true
     * in the constructor, and the shown code never changes them.
     */
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    private boolean shareMenuEnabled;
    private int displayRotation;

    /**
     * Background pass that reconciles cache records for every playlist track with the files on
     * disk and, when bound, with the player's current state. doInBackground reads the activity's
     * fields directly, so the activity field must be set before execute. It returns true when any
     * record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460694 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, smart is false and every fileExists below is false.
                // For example, a record marked downloaded with its file still present is then
                // marked not downloaded.
                boolean smart = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing is true only when the service holds this activity's playlist.
                    // Otherwise the current-item comparisons below are made against an empty item.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel(true) call in
                    // onStop ends the loop at the next track.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(current);

                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file cannot be found loses its
                                // flag.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = smart && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = smart && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued record is handed to
                                // queueDownload only for downloadable items that are not live
                                // streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !currentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item on this playlist gets its live state:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. In any
                            // other player state its record is left as it is.
                            if (playing && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = smart && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = smart && activity.isCachedFileExisting(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // isCancelled is checked again because cancel may arrive after doInBackground returns.
            // The list is redrawn only for a real change and only if the RecyclerView and its
            // adapter exist.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Connection for AudioService. On connect it records the service, refreshes the controls,
     * reconciles the two playlists and then applies any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder hands out the service through serviceRef; the null checks after this
            // cover a reference whose get() yields null.
            ServiceBinder binder = (ServiceBinder) service;
            Audio460694.this.audioService = (AudioService) binder.serviceRef.get();
            Audio460694.this.serviceBound = true;
            updatePlayerControls();
            if (Audio460694.this.audioService != null) {
                // If the service is paused on this playlist, the elapsed time blinks again,
                // because the blinker is not restarted anywhere else after recreation.
                if (isPlaylistPlaying()) {
                    if (AudioService.PlaybackState.Paused == audioService.getState()) {
                        if (Audio460694.this.blinker != null) {
                            Audio460694.this.blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's playlist,
                // starting at position 0 with auto-play off, so connecting alone does not start
                // playback.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and hands it to the adapter. Both sides then share one
                    // object, so current index and order stay in step.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Auto-play runs only if the service is stopped, or paused on another
                    // playlist, so a playlist already playing or paused here is not restarted. For
                    // example, AutoPlayTrack 3 with the service paused on this same playlist plays
                    // nothing, and the request is still cleared to -1.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed here because the connection is the first point where a fallback
            // to the service's modes can apply.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio460694.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it switches the service to the shared cache
     * file, merges this activity's file into it, then starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio460694.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio460694.this.cacheBound = true;
            // Both calls run before the sync task is created, so the task reconciles the records
            // the cache holds after the switch and merge.
            Audio460694.this.cacheService.switchCache("audio_cache.dat");
            Audio460694.this.cacheService.mergeAndDelete("Audio460694_cache.dat");
            // The task's activity field is set before execute because doInBackground reads it at
            // once. onStop cancels the task and drops it.
            Audio460694.this.cacheSyncTask = new CacheSyncTask();
            Audio460694.this.cacheSyncTask.activity = Audio460694.this;
            Audio460694.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio460694.this.cacheBound = false;
            // Only the flags set by this connection are reset here; cacheService keeps its last
            // reference.
            Audio460694.this.cacheLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so the view alternates visible and
            // invisible. stopTitleBlink stops the timer and forces the view visible again.
            if (Audio460694.this.currentTimeView != null) {
                Audio460694.this.currentTimeView.setVisibility(
                    Audio460694.this.blinkOn ? View.VISIBLE : View.INVISIBLE
                );
                Audio460694.this.blinkOn = !Audio460694.this.blinkOn;
            }
        }
    });

    /**
     * Handles the player's local broadcasts, registered in onStart. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int updateStart;

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // state must be the exact name of a PlaybackState constant; Enum.valueOf throws
                // for null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing refreshes the whole control set, which also sets the seek bar
                        // maximum and schedules the one-second progress updates.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio460694.this.blinker != null) {
                            Audio460694.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving before the next
                        // updatePlayerControls looks the view up again.
                        if (Audio460694.this.seekBar == null) {
                            Audio460694.this.seekBar
                                = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio460694.this.seekBar != null) {
                            Audio460694.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows something other than the
                        // no-track text, so that text stays in place after a stop.
                        if (Audio460694.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once, because
                    // updatePlayPauseButtons(true) treats the track as playing, and resets the
                    // progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (Audio460694.this.seekBar != null) {
                            Audio460694.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Any state change redraws the list so per-row play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio460694.this.seekBar != null) {
                    // The position is in the same units as the seek bar maximum set from
                    // getDuration and is formatted by TimeFormatter; a missing extra gives 0.
                    updateStart = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    Audio460694.this.seekBar.setProgress(updateStart);
                    setCurrentTimeText(TimeFormatter.format(updateStart));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. Text that arrives while the
                // service is stopped and the title already shows real text blanks the title
                // instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (Audio460694.this.audioService != null &&
                        Audio460694.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio460694.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the outcome of the playlist manager service's load, expand and save work. The new
     * playlist is taken from the manager's static holder, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is also true when the service has no playlist yet,
                // in which case the new one is handed over below.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap so the incoming playlist inherits the user's
                // current shuffle and repeat settings.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio460694_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so the current index
                    // carried over from the service is in place when rows are bound.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back after the swap. The expanded branch below
                    // does not save, because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylistToFile();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlaylistPlaying() && AudioService.PlaybackState.Paused == audioService.getState()) {
                        if (Audio460694.this.blinker != null) {
                            Audio460694.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio460694_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was returned, so a failed expansion does
                // not leave it running.
                stopRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
                    // causes any action.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time and re-posts itself every 1000 ms on the seek bar
     * while the service reports playing. The chain ends at the first run where playback has
     * stopped or the service or seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;

                if (Audio460694.this.seekBar != null) {
                    position = audioService.getCurrentPosition();
                    // -1 means the service has no position. setProgress(-1) is clamped by
                    // ProgressBar to its minimum, and the time shows "0:00".
                    if (position != -1) {
                        Audio460694.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio460694.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        Audio460694.this.seekBar.postDelayed(Audio460694.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sentinel defaults: -1 marks the permission request, pending track, theme, rotation and
     * auto-play track as unset. Both colours start with the same value until applyThemeColors
     * replaces them.
     */
    public Audio460694() {
        toast = null;
        primaryColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        blinkOn = false;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        ringtoneOptionEnabled = true;
        notificationOptionEnabled = true;
        alarmOptionEnabled = true;
        shareOptionEnabled = true;
        shareMenuEnabled = true;
        themeId = -1;
        displayRotation = -1;
        autoPlayTrack = -1;
        playerType = PlayerType.STREAM;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void applyColors(int statusBarColor, int statusText) {
        // -1 means no colour was supplied and the current background stays. Since -1 equals
        // 0xFFFFFFFF, opaque white can never be applied here.
        if (statusBarColor != -1) {
            backgroundColor = statusBarColor;
            LinearLayout controls
                = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        // statusText is an int colour here. Passing -1 makes applyThemeColors derive the colour
        // from the toolbar theme.
        applyThemeColors(statusText);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460694_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the refresh menu item exists, its action view is expanded now and no request is left
     * pending. Otherwise progressActive is set, so onCreateOptionsMenu starts the spinner once the
     * item is created.
     */
    private void startRefreshProgress() {
        boolean needRefresh = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needRefresh = false;
        }
        progressActive = needRefresh;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to "Audio460694_playlist.json". The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent
            = new Intent("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio460694_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // The expander gets the same name, source, modes and owner as the one built directly in
        // onCreate, but no tracks are added here; the service receives the resource array ids
        // instead.
        expander.name = "Audio460694/playlist_132";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.ownerClassName = this.getClass().getName();

        // The seed playlist is stored in the manager's static holder before startService, so it is
        // in place when the EXPAND action is handled.
        Audio460694_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460694_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460694_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460694_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460694_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460694_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * later. It then restores the saved scroll row and applies any pending auto-play request.
     * Nothing happens before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        boolean needPlaylist = false;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter
                = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460694);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped, or paused
            // on a different playlist. For example, AutoPlayTrack 2 with the service stopped plays
            // track 2, and either way the request is cleared so it runs at most once.
            if (autoPlayTrack >= 0) {
                if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                    needPlaylist = true;

                if (audioService.isStopped() ||
                    (audioService.isPaused() && needPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                    needPlaylist = true;

                if (audioService.isStopped() ||
                    (audioService.isPaused() && needPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track the service is on.
     * Callers assign the playlist field before calling, so playlist and newPlaylist are the same
     * object here.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare runs before any of the comparisons below.
                Playlist.prepare();
                // If the service's playlist matches, the index work is skipped and only the player
                // state and the hand-over follow.
                if (!current.matches(playlist)) {
                    // If the service holds an unrelated playlist, the method returns without
                    // replacing it, so playback of another list continues.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if it still points at the
                    // service's current item. Otherwise that item is searched in the new playlist,
                    // first by identity and then by URI; for example, if it is found by URI at
                    // position 4, index becomes 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carrying the player state over lets saveScrollPosition later record whether
                // playback was active.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * whether the file exists at the path the cache service reports. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The keys written here are the ones onCreate reads back; renaming one on either side silently
     * loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // A pending spinner request survives recreation under this key and is replayed by
        // onCreateOptionsMenu.
        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettingsPermission's trip to the system
            // settings screen. The result code is ignored and the permission is checked again; if
            // it is still missing, the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and list, restores saved state, reads the launch intent and then either
     * starts a playlist load or builds the playlist directly. Services are not bound here; onStart
     * does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo;
        ViewStub controls;
        ImageButton button;
        Intent menuIntent;

        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460694_activity_title);

        // The music_controls stub is filled with the music_controls layout once. If inflate
        // returns null the stub is hidden.
        controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            controls.setInflatedId(View.NO_ID);
            View def = controls.inflate();
            if (def == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons are looked up only to attach this activity as their click
        // listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view: it is dereferenced at once, and several
        // methods later call recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        // showingInfo becomes true when the info dialog was open or an info fetch was pending, and
        // it decides the maximum playlist age passed below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        menuIntent = getIntent();
        // Auto-play is read only on a fresh start, so a recreated activity does not replay the
        // launch request.
        if (menuIntent != null && savedInstanceState == null) {
            autoPlayTrack = menuIntent.getIntExtra("AutoPlayTrack", -1);
            menuIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, the playlist is either loaded or built here. When it is
        // already loading or expanding, the result arrives later through the receiver registered
        // in onStart.
        if (!Audio460694_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460694_track_types,
                    R.array.Audio460694_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day. If the
                // info dialog was open or being prepared, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown at once, without going through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                expander.name = "Audio460694/playlist_132";
                expander = expander.addTracks(this, R.array.Audio460694_track_files,
                        R.array.Audio460694_track_titles, R.array.Audio460694_track_descriptions,
                        R.array.Audio460694_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flags are still computed
            // so the refresh item appears; after recreation the saved values stand. A running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460694_track_types,
                    R.array.Audio460694_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio460694_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled with interruption. The service reference is dropped, but
        // unbinding is left to onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists from the manager are refreshed on restart. A status of EXPANDED triggers
        // a new expansion, SAVED reloads the file with the one-day maximum age, and any other
        // status changes nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460694_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read each time the activity starts, so a preference change applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent playerServiceIntent;
        IntentFilter receiverFilter;
        // The player and cache services are bound together and only when no bind is active or
        // pending; onStop undoes both binds at once.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            playerServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            playerServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, Audio460694.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            receiverFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            // Intent filters match only if every category on the intent is in the filter, so
            // DEFAULT is added to accept broadcasts that carry it.
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, receiverFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            receiverFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, receiverFilter);
            }
        }

        if (this.playlistReceiver == null) {
            receiverFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, receiverFilter);
            }
        }

        // The controls are refreshed here, but the service is usually not connected yet, so the
        // no-track state shows until onServiceConnected refreshes them again.
        updatePlayerControls();
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount counts as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, because an expansion
        // saves its own result.
        if (playlistExpandable && !Audio460694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled before the services are unbound, so its loop ends at the next
        // track check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still connecting is undone too, and serviceBinding is reset with it so onStart may
        // bind again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Each receiver field is nulled after unregistering, so onStart registers a fresh one.
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, and the next updatePlayerControls or
        // setTrackTitle looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears progressActive, so a spinner is not restored after the activity stops.
        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row is saved on every pause, so restoreScrollPosition can return to it after
        // any recreation.
        saveScrollPosition();

        this.retainingConfig = false;
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service before sending the play action,
                // which carries the playlist's current index (0 when there is no playlist).
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getString(R.string.Audio460694_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local current index moves and the list is redrawn,
                // and with no playlist a toast reports it.
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between two modes; any mode other than SEQUENTIAL is
                // treated as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title, play and pause buttons and the list with the service. It
     * is refreshed only while the service plays this activity's playlist; otherwise everything
     * resets to zero and the no-track title. The seek bar is looked up again on every call.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no text, or the
                    // no-track text. This keeps error text from broadcasts in place, while
                    // playTrack nulls trackTitleView to force an update.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration)
                            : "0:00");

                    // The first update is scheduled one second ahead; progressUpdater then
                    // re-posts itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                            SeekBar seekBar0, int progress, boolean fromUser) {
                            // fromUser filters out the progress set by the code itself, so only a
                            // user's drag seeks. The time label follows the drag even when the
                            // service is on another playlist and nothing seeks.
                            if (fromUser && audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekbar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekbar) {
                        }
                    }
                );

                // audioService is non-null in this branch, so calling it directly is covered by
                // the condition above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, because onSaveInstanceState
        // saves it and other methods compare against it.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The timer is stopped only once the time view has been looked up; the view is then forced
     * visible so it does not stay hidden on an off beat.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the old one instead of
     * queueing behind it; null and empty messages are ignored.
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

    /**
     * Starts the manager's LOAD action for the playlist file with a maximum age in milliseconds.
     * The receiver handles the outcome: PLAYLIST_LOADED swaps the playlist in, and
     * PLAYLIST_NOT_LOADED triggers an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent;
        loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.action.LOAD", null, this,
              Audio460694_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460694_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is put in the manager's static holder before the SAVE action starts, under the
     * same file name that loadPlaylistFile reads.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460694.PlaylistManager.action.SAVE", null,
                this, Audio460694_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460694_playlist.json");
        Audio460694_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it when turning shuffle on, then to
     * the service's playlist. It then updates the icon, stores the mode under PLAYLIST_MODE and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist svcPlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when hasSameOrder reports an order
                // different from the local playlist, or when there is no local playlist.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once; the
                // boolean result is ignored.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and uses the primary tint; every other mode
            // resets the drawable and uses the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, then on the icon, stores it under
     * REPEAT_MODE and shows the optional toast. Either playlist target may be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Two tints are set in a row; the second call replaces the first, so the icon
                    // ends up tinted with primaryColor.
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes; the scroll row lives in the
        // activity's own getPreferences file instead.
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is completely visible, for example while
            // scrolled mid-row. Row 0 is stored instead.
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);

                    // The player state and current index are stored with the scroll row;
                    // playerState must be non-null here because name() is called on it.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text colour when the
     * argument is -1, and derives secondaryColor from it. It then tints the transport buttons and
     * time labels. Because -1 equals 0xFFFFFFFF, passing opaque white also means "use the theme";
     * if the theme attribute resolves to 0, the previous primaryColor stays.
     */
    private void applyThemeColors(int primaryColor0) {
        int id;
        ImageView image;
        TextView view;
        ImageView controlImage;

        if (primaryColor0 == -1) {
            id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            primaryColor = primaryColor0;
        }

        // secondaryColor starts equal to primaryColor, and the theme lookup replaces it only when
        // the toolbar theme attribute exists.
        secondaryColor = primaryColor;
        id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
          image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
          image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.track_title);
        if (view != null)
          view.setTextColor(primaryColor);
        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
          view.setTextColor(primaryColor);

        controlImage = (ImageView) findViewById(R.id.prev);
        if (controlImage != null)
          controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        controlImage = (ImageView) findViewById(R.id.next);
        if (controlImage != null)
          controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        controlImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImage != null)
          controlImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        controlImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlImage != null)
          controlImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        view = (TextView) findViewById(R.id.time_total);
        if (view != null)
          view.setTextColor(primaryColor);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The buttons show the playing state only while the service holds this playlist, and
        // exactly one of play or pause is visible.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater mi
                = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its share icon; when sharing is disabled,
        // the item is removed.
        if (shareMenuEnabled) {
            android.view.MenuItem item
                    = menu.findItem(R.id.share);
            if (item != null) {
                // Share always sits in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. If a spinner was requested
        // earlier, startRefreshProgress now finds the item and expands it, which clears
        // progressActive.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        Menu sub;
        MenuItem subItem;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int res;
        // Each submenu has its radio item for the current mode checked before display. Repeat
        // defaults to the off item for any mode other than ONE_TRACK or ALL_TRACKS.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    res = R.id.shuffle_mode_off;
                } else {
                    res = R.id.shuffle_mode_on;
                }
                subItem = sub.findItem(res);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                repeatMode = getRepeatMode();
                res = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = sub.findItem(res);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll row first, so the rebuilt list can return to it, then
            // starts a new expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio460694_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Without a prepared service, the text is built from the local playlist's current
            // item. Otherwise it uses the service's now-playing text and, for remote items,
            // appends a space and the item URI. If the text is still empty, a "listening to" line
            // with the app name is used.
            case R.id.share:
                String message = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item0 = audioService.getCurrentItem();
                    if (item0 != null && item0.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item0.uri;
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each menu item's group id selects the action and its item id carries the track index, which
     * onContextItemSelected decodes. Group 6 (info) is added only for a non-null item, and group 1
     * (ringtone) only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as the RecyclerView no-position value, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getString(R.string.Audio460694_activity_title);
    }

    /**
     * The item id is the track index; -1 means the item did not come from a track row and goes to
     * super. Groups 1 to 4 and 6 match onCreateItemContextMenu; groups 11 to 19 are handled as
     * well.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();
        boolean handled;

        if (index != -1) {
            handled = true;

            Intent intent = null;

            int groupId = item.getGroupId();
            switch (groupId) {
                // Group 6 stores the track and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound types 1, 2 and 3 use the same flow: with write-settings access the request
                // goes on at once, otherwise a dialog leads to the system settings screen and
                // onActivityResult resumes it.
                case 1:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareOptionEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads a track and plays it once done. The play request is wrapped
                // in a PendingIntent for the cache service to fire, together with a nested
                // PendingIntent that reloads the playlist file. Each PendingIntent gets its own
                // request code from IdGenerator.next(), because PendingIntent identity ignores
                // extras and a shared code would reuse an existing one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460694_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio460694_PlaylistManager.createLoadIntent(this,
                                    "Audio460694_playlist.json");
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request is sent as a DOWNLOAD intent that
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, service);
                                } else {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", service);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getString(R.string.Audio460694_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 queues a download without auto-play, either directly or through a
                // started service; live streams and items that are not downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels only through a bound cache service; without one nothing
                // happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getString(R.string.Audio460694_activity_title);
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the playlist the service is playing, and auto-play is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 rewinds the current track to 0 and zeroes its cached size; for any
                // other row only the size is zeroed, and only when the cache service is bound. The
                // list is redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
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
                // Group 19 deletes the cached copy, using a DELETE intent when the cache service
                // is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder
                    = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio460694.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio460694.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling cleans up and removes the dialog only while a task is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Dialog 2 is filled from the trackInfo fields, and each optional section is hidden when its
     * value is empty. Dialog 3 starts fetching info for pendingItem, or closes itself when there
     * is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView text;
        TextView value;
        View heading;
        View line;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String textStr;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textStr = trackInfoTitle;
                        } else {
                            textStr = getString(R.string.track_has_no_title);
                        }
                        text.setText(textStr);
                    }

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // Shoutcast metadata, if present
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    // Description metadata, if present
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; before layout the
                            // ScrollView has no scroll range and scrollTo would clamp to 0. Only a
                            // dialog with a description restores its scroll offset.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched with StreamInfoTask unless its URI matches the last
                    // empty result, in which case empty info is shown at once. An empty result
                    // records the URI so the next request for it skips the fetch.
                    if (item.type.isLiveStream()) {
                        // show stream info
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // The == test is by reference, so it matches only the instance
                                    // TrackMetadata.empty() returns.
                                    if (metadata == TrackMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackMetadata.empty());
                                        return;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                // For files, a non-empty result fills the fields directly and
                                // opens dialog 2. The shoutcast section is blanked, and the
                                // description comes from the playlist item.
                                if (info == TrackMetadata.empty()) {
                                    showTrackInfo(item, TrackMetadata.empty());
                                    return;
                                }
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = info.getSongTitle();
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Bundled assets are opened under the playlist folder, or under
                        // "Audio460694/playlist_132" when there is no playlist; for example,
                        // folder "f" and uri "a.mp3" open "f/a.mp3". An IOException from openFd
                        // shows empty info through a posted runnable.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String audioPath = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460694/playlist_132";
                                String audioFile;
                                if (folder != null && !"".equals(folder)) {
                                    audioFile = folder + "/" + audioPath;
                                } else {
                                    audioFile = audioPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation with nothing to fetch,
                    // removal of the progress dialog is posted so it runs after the show in
                    // progress finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the task state at once, then builds the info text on the main thread through the
     * handler. For live metadata, the title becomes the item title, two line separators and the
     * song title, and the shoutcast text lists status, listeners, peak, maximum and bitrate on
     * separate lines. Empty metadata shows only the item title.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Artist, album and year are always blanked on this path, because stream
                    // metadata does not fill them.
                    if (info != null && info != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator +
                                    separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutcast += separator + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        shoutcast += separator + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        shoutcast += separator + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stored preference wins and defaults to OFF, so the playlist and service fallbacks apply
     * only when getSharedPreferences yields null. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE value with a SEQUENTIAL default, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Moves the local current index, then takes the item from the adapter. Playback starts only if
     * that item exists and the service is known: the playlist is handed over and the play action
     * carries the index. If the service is not bound, the play intent is also used to bind, and
     * onServiceConnected refreshes the controls instead of this method.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes the next updatePlayerControls rewrite the title
            // for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; most control updates and broadcast handling depend on this check.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text for one track, formatted through the listening_to string. A titled
     * item gets the available artist, album and year in parentheses, joined by commas, and remote
     * items get a space and their URI appended. For example, title "Song" with artist "A", album
     * "B" and no year gives "Song (A, B)"; an untitled item falls back to its URI, or to an empty
     * value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying
            = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String description
                    = item.title;
                String artist
                    = item.artist;
                String album
                    = item.album;
                String year
                    = item.year;
                int haveArtist
                    = (artist != null && artist.length() > 0) ? 1 : 0;
                int haveAlbum
                    = (album != null && album.length() > 0) ? 1 : 0;
                int haveYear
                    = (year != null && year.length() > 0) ? 1 : 0;

                if (haveArtist != 0 || haveAlbum != 0 || haveYear != 0) {
                    description
                        += " (";
                    if (haveArtist != 0) {
                        description
                            += artist;
                        if (haveAlbum != 0) {
                            description
                                += ", " + album;
                        }
                        if (haveYear != 0) {
                            description
                                += ", " + year;
                        }
                    } else if (haveAlbum != 0) {
                        description
                            += album;
                        if (haveYear != 0) {
                            description
                                += ", " + year;
                        }
                    } else if (haveYear != 0) {
                        description
                                += year;
                    }

                    description
                        += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description
                            += " ";
                    }
                    description
                        += item.uri;
                }

                nowPlaying
                    = description;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying
                    = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so the answer is always
        // true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sets a sound after making sure external storage writing is granted. The type and index are
     * stored first so the permission callbacks can finish the request; when already granted, the
     * sound is set at once and the pending fields are cleared.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setAsSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, a dialog comes first and its OK button
            // requests the permission; cancelling or declining clears the pending request. Either
            // way, the request code is the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460694.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types used in setAsSoundWithPermission, and the track
     * comes from pendingTrackIndex. The pending fields are cleared after every result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:     // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:     // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:     // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to open the write-settings screen for this
     * package. The screen returns through onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev717264.app887919"));
                                Audio460694.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceller);
        builder.create().show();
    }

    /**
     * Checks storage, the playlist, the index and the item type, and requires telephony for
     * ringtones. When all pass it starts SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type; each failed check shows its own toast.
     */
    private void setAsSound(final int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {  // No live radio streams for this
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(Audio460694.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio460694.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio460694.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio460694.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio460694.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony; only a reported
        // phone type of NONE counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted and any other type throws; the callers in
     * this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }
}

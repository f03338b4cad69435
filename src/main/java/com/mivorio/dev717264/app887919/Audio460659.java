/*
 * Drives a music-player screen for one built-in playlist: it shows the track list, transport
 * buttons, seek bar and shuffle/repeat indicators, and passes user actions to a bound AudioService
 * as intents or direct calls. onStart binds AudioService and AudioCacheService and registers local
 * receivers for playback, playlist-manager and ringtone broadcasts; onStop saves, unbinds and
 * unregisters them, so most behaviour depends on those connections having completed. The playlist
 * is either built straight from resource arrays or loaded and expanded by
 * Audio460659_PlaylistManager, which hands results back through its static current-playlist slot
 * and PLAYLIST_* broadcasts. When the cache service connects, CacheSyncTask reconciles each
 * track's cache record with files on disk and with the service's current track. Context-menu
 * actions cover track info, sharing, caching and setting a track as ringtone, notification or
 * alarm sound once the needed permissions are granted.
 */
package com.mivorio.dev717264.app887919;

import android.Manifest;
import android.app.Activity;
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

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistSource;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio460659 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean startupFlag = true;
    /**
     * One static checker serves every instance of this activity; shouldShowAds asks it with the
     * key "none" each time the base class wants to know whether ads may show.
     */
    private static AdGate adChecker = new AdGate();

    /**
     * -1 means no theme resolved yet; onCreate fills it from AppTheme.getThemeId, and the share
     * actions use it to look up the app name for the fallback "listening to" text.
     */
    int themeId = -1;

    private int backgroundColor;

    /**
     * These three codes serve both as the stored pendingRequestCode and as the runtime-permission
     * request code, so onRequestPermissionsResult can map a result straight back to a ringtone,
     * notification or alarm sound.
     */
    final static int REQUEST_SET_RINGTONE = 1;
    final static int REQUEST_SET_NOTIFICATION = 2;
    final static int REQUEST_SET_ALARM = 3;

    /**
     * A pending ringtone request is kept as this pair while a permission dialog or the
     * write-settings screen is open; -1 in both means nothing is pending, and every path that
     * finishes or abandons the request resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private String currentTitle;
    private Toast toast = null;
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Both colours start as the same near-opaque white and are replaced by applyThemeColor;
     * activeColor tints buttons and text, inactiveColor tints the shuffle and repeat indicators
     * when those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested turns true as
     * soon as bindService is called; onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * The activity's playlist may be replaced by the service's own instance in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, so other code should reread this
     * field rather than keep a copy.
     */
    private Playlist playlist;
    private AudioService audioService;
    private PlaylistLoader pendingLoad;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Each flag gates one context-menu entry or the share action in the options menu; all start
     * enabled and no code here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean contextShareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Flipped by each blinkHelper tick to alternate the elapsed-time label between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request. It is
     * consumed once, either when the service connects or when setupList runs with the service
     * bound.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;

    /**
     * Bind callback for AudioService. It takes the service from the binder, refreshes the
     * controls, then reconciles playlists so activity and service refer to the same list, and
     * finally starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateUi();
            // If the service is paused on this playlist, the elapsed-time label starts blinking
            // straight away instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }
            // Playlist reconciliation: a non-empty service list for the same playlist wins, so
            // both sides share one object and its current index and play state; otherwise the
            // service is handed the activity's list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance means later shuffle, repeat and index
                        // changes made here are seen by the service without another setPlaylist
                        // call.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it takes ours; startPosition 0
                    // and autoplay off leave it idle until the user presses play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so an ongoing session on this playlist is not restarted. Example:
                // service paused on this playlist with autoPlayTrack 2, so nothing plays and the
                // request is simply cleared to -1.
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
            // The indicators are redrawn after reconciliation because currentShuffleMode and
            // currentRepeatMode fall back to playlist and service values.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
        // checks elsewhere test audioService for null and not serviceBound.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service first switches to the shared cache file and then merges and deletes
        // this activity's own cache file into it, so the sync task that follows sees records from
        // both.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460659_cache.dat");
            // The task is kept in a field so onStop can cancel it; it reads playlist, audioService
            // and cacheService through the activity reference set here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460659.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache connection dropping also forgets any pending playlist load.
            pendingLoad = null;
        }
    };

    /**
     * If the options menu already holds the refresh item, its action view is expanded at once;
     * otherwise progressWhenReady is set so onCreateOptionsMenu starts the indicator when the item
     * exists.
     */
    private void startRefreshing() {
        boolean deferred = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        progressWhenReady = deferred;
    }
    /**
     * Collapses the refresh action view if the menu is up and clears the deferred request, so a
     * later onCreateOptionsMenu will not show the indicator again.
     */
    private void stopRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Handles playback broadcasts from AudioService; every broadcast is ignored unless the
     * service's playlist is this activity's playlist, so another screen's playback does not move
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            // The state travels as an enum name; PlaybackState.valueOf throws if the extra is
            // missing or not a constant name.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop clears the cached seekBar, so a Stopped broadcast arriving later
                        // looks it up again before resetting progress.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is cleared to an empty string unless it already shows the
                        // no-track text, leaving that placeholder in place.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button and a reset position at once, before the
                    // track has a duration.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateUi reads duration and position from the now-prepared service and
                        // restarts the once-a-second progress updates.
                        updateUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // When paused, the play button returns and the elapsed-time label blinks
                        // until the next Stopped, Preparing or Playing state calls resetBlink.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null)
                    adp.notifyDataSetChanged();
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service reports position in the same units the seek bar and
                    // TimeFormatter use, so the value is applied to both unchanged.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder; a non-empty text is
                // blanked instead when the service is stopped and the title is not already that
                // placeholder.
                if (displayString == null || displayString.length() == 0) {
                    displayString = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                        currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            displayString = "";
                    }
                }
                setTrackTitle(displayString);
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Background pass that reconciles every playlist item's cache record with files on disk and,
     * when the audio service is present, with the service's current track; it returns a Boolean
     * telling onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460659 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    @SuppressWarnings("unused") AudioCacheService acs = activity.cacheService;
                }
                return false;
            }
            // direct is the cache-enabled setting; while it is false every file check below fails,
            // so downloaded records are cleared and DOWNLOADED ones fall back to NONE.
            boolean direct = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();
            boolean dirtyFlag = false;
            AudioService audSvc = activity.audioService;
            if (audSvc != null) {
                // currentTrack is the service's current item only when the service plays this
                // playlist; otherwise the comparison is made against AudioItem.empty().
                boolean currentPlaylist = activity.playlist.isSamePlaylist(audSvc.getPlaylist());
                AudioItem currentTrack = (currentPlaylist) ? audSvc.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int index = 0; index < itemCount; index++) {
                    // Cancellation from onStop is checked once per item, so a long playlist stops
                    // between items.
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentTrack);
                    if (activity.cacheService.hasCacheItem(uri)) {
                        CacheItem ci = activity.cacheService.getCacheItem(uri);
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;
                        // A record flagged downloaded keeps that flag only if caching is enabled
                        // and its named file exists under the cache path; otherwise the flag is
                        // dropped.
                        if (ci.downloaded) { // direct-play item
                            boolean ok = (direct && activity.cacheService != null && ci.fileName != null &&
                                    ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists());
                            if (!ok) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                dirtyFlag = true;
                            }
                        } else { // cache item
                            // A record in DOWNLOADED state but not yet flagged is promoted to
                            // downloaded when its file exists, or reset to NONE when it does not;
                            // either way the row changes.
                            if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = (direct && activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists());
                                if (ok) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirtyFlag = true;
                            }
                        }
                        // The state compared here is the one on the record fetched at the start of
                        // this iteration.
                        state = ci.state;
                        // With auto-download on, a QUEUED item is handed to the download queue,
                        // but only if it is downloadable and not a live stream.
                        if (autoCache && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PLAYING) {
                            // A STREAMING or PLAYING mark is kept only for the service's current
                            // track of this playlist; any other item still carrying it is set to
                            // STOPPED.
                            boolean keep = currentPlaylist && isCurrentTrack;
                            if (!keep) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dirtyFlag = true;
                            }
                        }
                    }
                    // The current track's record is then set from the service: STREAMING or
                    // PLAYING while playing, depending on isStreaming, or PAUSED; in any other
                    // service state its record is left as it is.
                    if (currentPlaylist && isCurrentTrack) {
                        if (audSvc.isPlaying()) {
                            if (audSvc.isStreaming()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                dirtyFlag = true;
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                dirtyFlag = true;
                            }
                        } else if (audSvc.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            dirtyFlag = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the on-disk checks run, and no play-state marks
                // are set or cleared.
                int itemCount = activity.playlist.size();
                for (int index = 0; index < itemCount; index++) {
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    if (activity.cacheService.hasCacheItem(uri)) {
                        CacheItem ci = activity.cacheService.getCacheItem(uri);
                        if (ci.downloaded) { // direct-play item
                            boolean ok = (direct && activity.cacheService != null && ci.fileName != null &&
                                    ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists());
                            if (!ok) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                dirtyFlag = true;
                            }
                        } else { // cache item
                            if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = (direct && activity.cacheService != null && ci.fileName != null &&
                                        ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists());
                                if (ok) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirtyFlag = true;
                            }
                        }
                    }
                }
            }
            return dirtyFlag;
        }

        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw; a completed one notifies the adapter only when
            // some record changed.
            Boolean dirtyFlag = (Boolean)result;
            if (!isCancelled()) {
                if (dirtyFlag && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither branch changes any
     * state of the activity.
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

    /**
     * Handles results from Audio460659_PlaylistManager, which passes the new playlist through its
     * static getCurrentPlaylist rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updating is computed before the playlist field is replaced: it is true when the
                // service has no list or holds the same playlist as the old one, and it decides
                // below whether the service is handed the new list.
                boolean updating = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current shuffle and repeat modes are read before the swap and copied onto
                // the loaded list, so a load does not reset the user's choice.
                RepeatMode rm = currentRepeatMode();
                ShuffleMode sm = currentShuffleMode();
                Playlist newList = Audio460659_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // At this point playlist already refers to newList, so syncServicePlaylist
                    // compares the service's list against the loaded one.
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is saved straight back through the manager; expanded lists
                    // are not saved here because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (updating) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updating = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode rm = currentRepeatMode();
                ShuffleMode sm = currentShuffleMode();
                Playlist newList = Audio460659_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (updating) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops whether or not the manager supplied a list.
                stopRefreshing();
            } else if ("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statString != null) {
                    // The status arrives as an enum name and valueOf throws on an unknown name;
                    // only ERROR_EXPANDING has an effect, stopping the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newList) {
        // Both callers assign playlist = newList first. If the service's list differs from it but
        // is the same playlist, the service's current item is looked up in newList, by item first
        // and then by URI, so the cursor stays on the playing track; a service list from another
        // playlist makes the method return without touching the service.
        if (audioService != null && newList != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                if (!audioList.matches(playlist)) {
                    if (!audioList.isSamePlaylist(newList))
                        return;
                    // The stored index is trusted only if it still points at the service's current
                    // item. Example: service list index 3 but the service plays the item now at
                    // index 5 of newList, so the lookup yields 5.
                    int audioTrackIndex = audioList.getCurrentIndex();
                    if (audioTrackIndex == -1 ||
                        !(AudioItem.areSame(audioList.getItem(audioTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null) {
                            audioTrackIndex = newList.indexOf(audioTrack);
                            if (audioTrackIndex == -1)
                                audioTrackIndex = newList.indexOfUri(audioTrack.uri);
                        } else {
                            audioTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own current index unchanged.
                    if (newList.isValidIndex(audioTrackIndex)) {
                        newList.setCurrentIndex(audioTrackIndex);
                    }
                }
                // The new list inherits the service's playback state, which saveListPosition later
                // stores by name.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up every time, and a layout without one ends the method with nothing updated.
     */
    private void updateUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // With no service, or a service on another playlist, every control returns to its idle
        // look: bar disabled, times "0:00", placeholder title, no blinking.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adp = recyclerView.getAdapter();
            if (adp != null)
                adp.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        // Until the service has prepared a track, only the progress is reset; duration, times and
        // the title are left as they are.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service text is applied only when the title view is not cached yet or the title
            // is unset or the placeholder, so an error or broadcast title shown earlier is kept.
            if (titleView == null || (currentTitle == null || currentTitle.equals(getString(R.string.no_track))))
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getCurrentPosition();
            // A position of -1 is shown as zero; the same rule applies to duration for the total
            // time.
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            String timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(timeString);
            // Progress updates are started here and then reschedule themselves once a second while
            // playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
        // A fresh listener is installed on each call. Only user drags act: the service seeks only
        // when it plays this playlist, but the time label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; the chain ends once playback
     * stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTimeText(timeString);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label according to blinkVisible and then flips it;
     * the tick interval belongs to BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops blinking and leaves the label visible, so it is not stuck hidden after an odd number
     * of ticks.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * progressWhenReady records a refresh started before the menu existed; needRefreshAction
     * decides whether the menu keeps a refresh item; refreshItem is that item while the menu is
     * up.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    @Override
    public void onClick(View v) {
        // Dispatches transport and indicator buttons by view id. Play, pause and stop need the
        // service; prev and next fall back to moving this playlist's cursor locally.
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent, so the index in the
                // intent refers to this list; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460659_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go through it; otherwise only
            // the local cursor moves and the rows redraw, with a toast when there is no playlist.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                        adp.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                        adp.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a short toast naming the
            // new mode.
            ShuffleMode sm = currentShuffleMode();
            if (sm == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, one track, all tracks, then back to OFF.
            RepeatMode rm = currentRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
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

    /**
     * Private preferences that hold the repeat mode under "REPEAT_MODE" and the shuffle mode under
     * "PLAYLIST_MODE"; they are separate from the per-activity preferences used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Activity.MODE_PRIVATE);
    }
    private RepeatMode currentRepeatMode() {
        // The saved preference wins; savedRepeatMode returns null only if getPrefs returns null,
        // and with no stored value the default name gives OFF, so the playlist and service
        // fallbacks are reached only in that null case.
        RepeatMode rm = savedRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = RepeatMode.OFF;
            }
        }
        return rm;
    }
    private ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        ShuffleMode sm = savedShuffleMode();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }
    private RepeatMode savedRepeatMode() {
        RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = RepeatMode.OFF.name();
            repeatModeName = prefs.getString("REPEAT_MODE", repeatModeName);
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            rm = RepeatMode.valueOf(repeatModeName);
        }
        return rm;
    }
    private ShuffleMode savedShuffleMode() {
        ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = ShuffleMode.SEQUENTIAL.name();
            shuffleModeName = prefs.getString("PLAYLIST_MODE", shuffleModeName);
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            sm = ShuffleMode.valueOf(shuffleModeName);
        }
        return sm;
    }
    private void applyThemeColor(int themeColor) {
        // -1 asks for the text colour of the toolbar theme; when the theme attribute is missing,
        // activeColor keeps its earlier value. Any other value is used as the active colour
        // directly.
        if (themeColor == -1) {
            int ref = ThemeUtils.getAttrResourceId(Audio460659.this, R.attr.toolbar_theme);
            if (ref != 0) {
                int activeColor;
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio460659.this, ref));
                activeColor = themeColor;
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = themeColor;
        }
        // inactiveColor defaults to the active colour and is replaced by the theme's secondary
        // colour derived from it when the toolbar theme attribute exists.
        this.inactiveColor = this.activeColor;
        int ref = ThemeUtils.getAttrResourceId(Audio460659.this, R.attr.toolbar_theme);
        if (ref != 0) {
            int actColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio460659.this, ref), this.activeColor);
            this.inactiveColor = actColor;
        }

        // Transport buttons and time texts take the active colour; the shuffle and repeat
        // indicators start in the inactive colour until their update methods recolour them for the
        // current mode.
        ImageView ib = (ImageView)findViewById(R.id.play);
        if (ib != null)
            ib.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ib = (ImageView)findViewById(R.id.pause);
        if (ib != null)
            ib.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.activeColor);
        ib = (ImageView)findViewById(R.id.prev);
        if (ib != null)
            ib.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ib = (ImageView)findViewById(R.id.next);
        if (ib != null)
            ib.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ib = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.activeColor);
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background as it was; the foreground value is
        // passed on, where -1 again means derive it from the theme.
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460659_activity_title);
    }
    /**
     * Builds the lowercase activity type with "_event" appended, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared AdGate with the fixed key "none".
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // After the base class reloads, the banner in this layout's ad container is loaded again.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the return from the write settings screen
        if (requestCode == 50) {
            // Returning from the write-settings screen resumes the pending request only if the
            // permission is now granted and both pending values are set; otherwise the request is
            // dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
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
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids encode the row position, which
        // onContextItemSelected decodes. An invalid position adds nothing; a null item still gets
        // the sound and share entries under a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry is offered only on devices with a phone radio; notification
                // and alarm sounds need none.
                if (hasCellularRadio())
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (contextShareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio460659_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the row position chosen in onCreateItemContextMenu; -1 goes straight
    	// to the base class. The group id selects the action, and groups 11 to 19 are handled here
    	// as well.
    	int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
    	Intent intent;
    	switch (item.getGroupId()) {
    	case 1:
    		if (ringtoneAllowed) {
                // WRITE_SETTINGS comes first: with it, the storage-permission step runs at once;
                // without it, the user is sent to the system settings screen and the request
                // resumes in onActivityResult.
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                else
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
            }
    		break;
        case 2:
        	if (notificationAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
            }
            break;
        case 3:
        	if (alarmAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_SET_ALARM, position);
                else
                    requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
            }
        	break;
        case 4:
            if (contextShareAllowed) {
                if (playlist != null) {
                    AudioItem sharedItem = playlist.getItem(position);
                    if (sharedItem != null) {
                        // The share text comes from buildNowPlayingText, with the app-name text as
                        // fallback for an empty result.
                        String text = buildNowPlayingText(sharedItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The item is kept in selectedItem, and showing dialog 3 makes onPrepareDialog
                    // start the metadata lookup for it.
                    selectedItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11: {
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep this PendingIntent and the
                    // embedded load intent from being matched to earlier PendingIntents with equal
                    // intents.
                    int loadRequestCode = IdGenerator.next();
                    final Playlist pl = playlist;
                    final String name = item1.title;
                    // The play intent targets this track and playlist and carries a second
                    // PendingIntent that reloads the saved playlist file, so the service can
                    // restore the list before playing the downloaded track.
                    Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                    loadIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                    loadIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        loadIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl.id);
                    }
                    loadIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460659_PlaylistManager.getPrefix());
                    if (name != null && !name.isEmpty()) {
                        loadIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", name);
                    }
                    Intent loadedIntent = Audio460659_PlaylistManager.createLoadIntent(this, "Audio460659_playlist.json");
                    loadIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadedIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // With the cache service bound the download is requested directly; otherwise
                    // AudioCacheService is started with a DOWNLOAD intent carrying the same URI
                    // and autoplay PendingIntent.
                    if (cacheService != null) {
                        cacheService.download(item1.uri, false, true, playIntent);
                    } else {
                        Intent queueIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);
                        startService(queueIntent);
                    }
                    getEventName();
                    getString(R.string.Audio460659_activity_title);
                }
            }
            break;
        }
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Same routing as above but without autoplay, and again only for downloadable
                    // items that are not live streams.
                    if (cacheService != null)
                        cacheService.queueDownload(audioItem.uri);
                    else {
                        intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 16:
            if (audioService != null && playlist != null) {
                // Pause, and stop below, act only when the row is the service's current track of
                // this playlist; on any other row nothing happens.
                boolean isPlaylistItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (isPlaylistItem) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean isPlaylistItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (isPlaylistItem) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getString(R.string.Audio460659_activity_title);
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean isPlaylistItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                boolean dirty = false;
                // For the playing row the service also seeks to 0; in both cases a bound cache
                // service has the item's stored size set to 0 and the list redraws.
                if (isPlaylistItem) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    dirty = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        dirty = true;
                    }
                }
                if (dirty) {
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null)
                        adp.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deletion goes to the bound cache service, or through a DELETE intent to
                    // AudioCacheService when it is not bound.
                    if (cacheService != null)
                        cacheService.deleteCache(audioItem.uri);
                    else {
                        intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
    	// Every handled group consumes the selection, including cases that ended up doing nothing.
    	return true;
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current
            // icon with the active tint; any other mode falls back to the inactive look.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The activity's list is shuffled at once when shuffle turns on; turning it off
            // changes only the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list gets the same mode and is shuffled as well, unless
            // hasSameOrder(playlist) is true; with no activity playlist it is shuffled
            // unconditionally.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously; from now on currentShuffleMode returns this stored
                // mode ahead of playlist and service values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF
            // is tinted inactive and both repeating modes active.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode is pushed to the service, the playlist and the stored preference, so the next
        // currentRepeatMode returns it.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order: inflate the controls stub, wire button listeners, create the list, restore
        // saved dialog and title state, choose how the playlist is obtained, then apply theme
        // colours.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460659_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row count changes do not change the RecyclerView's own size, so it can skip re-measuring
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppTheme.getThemeId(this);
        boolean gettingTrackInfo;
        // Saved state brings back the track-info dialog contents, the title, the refresh flags and
        // whether the playlist is expandable; keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            selectedItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved selectedItem means track info was being fetched when the state was
            // saved.
            gettingTrackInfo = (selectedItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null)
                setTrackTitle(currentTitle);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from its saved JSON file and a
        // fixed one is built directly from resources.
        if (!Audio460659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460659_track_types, R.array.Audio460659_track_files);
            if (playlistExpandable) {
                long delay;
                needRefreshAction = true;
                // The value is passed to loadPlaylist as the saved file's maximum age in
                // milliseconds: 86400000 ms is 24 hours, and 0 is used instead when track info was
                // showing or being fetched.
                if (showingTrackInfo || gettingTrackInfo)
                    delay = 0L;
                else
                    delay = 86400000L;
                loadPlaylist(delay);
            } else {
                // A fixed playlist is assembled from the parallel resource arrays of files,
                // titles, descriptions and types, with the current shuffle and repeat modes and
                // this class as owner, then bound to the list.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Audio460659/playlist_100";
                expander = expander.addTracks(this, R.array.Audio460659_track_files, R.array.Audio460659_track_titles, R.array.Audio460659_track_descriptions, R.array.Audio460659_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                setupList();
             }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flag itself,
            // since no saved state supplied it, and shows the refresh indicator if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio460659.this, R.array.Audio460659_track_types, R.array.Audio460659_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460659_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the control colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the collected track info and clears showingTrackInfo on OK or cancel;
        // dialog 3 is an indeterminate progress dialog shown while metadata loads.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running lookup and forgets the
                        // selection; without a loader the cancel does nothing further.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            selectedItem = null;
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

    private void setupList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the saved scroll position and runs any pending auto-play.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            int layoutID = R.layout.audio_list_row_audio460659;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutID);
            recyclerView.setAdapter(adapter);
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(playlist);
        }
        restoreListPosition();
    	// Auto-play needs the bound service and uses the rule from onServiceConnected: play only
    	// if the service is stopped or paused on another playlist. With neither request pending,
    	// the method returns early.
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    	        boolean isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTrack)) {
                    playTrack(autoPlayTrack);
                }
            	autoPlayTrack = -1;
            } else if (autoPlayPending) {
    	        boolean isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistTrack)) {
                    playTrack(0);
                }
        	} else {
        		return;
        	}
            autoPlayPending = false;
    	}
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status triggers a fresh expansion and a
        // SAVED status reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, play state and current index are stored whenever the screen leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose track info is being fetched is saved so onCreate can tell that a lookup
        // was under way.
        if (selectedItem != null)
            outState.putParcelable("GettingTrackInfo", selectedItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * bindRequested keeps a second onStart, or playTrack, from binding again before
     * onServiceConnected has run.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread on each start, and both services are bound at most
        // once per start/stop cycle.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound under the same guard, and onStop unbinds both
                // together.
                bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop cycle registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The controls are refreshed at once, before the service connects; onServiceConnected
        // refreshes them again.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio460659_PlaylistManager.isSavingOrExpanding(this)) {
            	savePlaylist();
            }
        }

        // A running cache sync is cancelled so it stops touching records after the screen is
        // hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is guarded by either flag because a bind can be pending without a connection
        // yet; both services are unbound together.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again; clearing seekBar also
        // ends the progressUpdater chain.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // A running metadata lookup is cancelled, and the blink timer is stopped so it does not
        // keep posting to this activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        selectedItem = null;
        if (audioService != null)
            audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed the share item is shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuAllowed) {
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
        // The refresh item is kept only for expandable playlists; if a refresh was requested
        // before the menu existed, its indicator starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; each optional field with no text hides its
        // heading, divider line and value.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows a placeholder instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        tv.setText(getString(R.string.track_has_no_title));
                    else
                        tv.setText(trackInfoTitle);
                }
                View evArtist = trackInfoView.findViewById(R.id.artist_heading);
                View svArtist = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (evArtist != null)
                        evArtist.setVisibility(View.VISIBLE);
                    if (svArtist != null)
                        svArtist.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (evArtist != null)
                        evArtist.setVisibility(View.GONE);
                    if (svArtist != null)
                        svArtist.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View evAlbum = trackInfoView.findViewById(R.id.album_heading);
                View svAlbum = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (evAlbum != null)
                        evAlbum.setVisibility(View.VISIBLE);
                    if (svAlbum != null)
                        svAlbum.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (evAlbum != null)
                        evAlbum.setVisibility(View.GONE);
                    if (svAlbum != null)
                        svAlbum.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View evYear = trackInfoView.findViewById(R.id.year_heading);
                View svYear = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (evYear != null)
                        evYear.setVisibility(View.VISIBLE);
                    if (svYear != null)
                        svYear.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (evYear != null)
                        evYear.setVisibility(View.GONE);
                    if (svYear != null)
                        svYear.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View evShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View svShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (evShoutcast != null)
                        evShoutcast.setVisibility(View.VISIBLE);
                    if (svShoutcast != null)
                        svShoutcast.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (evShoutcast != null)
                        evShoutcast.setVisibility(View.GONE);
                    if (svShoutcast != null)
                        svShoutcast.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View evDescription = trackInfoView.findViewById(R.id.description_heading);
                View svDescription = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (evDescription != null)
                        evDescription.setVisibility(View.VISIBLE);
                    if (svDescription != null)
                        svDescription.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text; scrolling earlier would be limited by the old
                            // content height.
                            sv.post(new Runnable() {
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (evDescription != null)
                        evDescription.setVisibility(View.GONE);
                    if (svDescription != null)
                        svDescription.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
        	// For dialog 3 a lookup is chosen by item type: live streams read stream info, local
        	// assets are read from an asset file descriptor, and other items are fetched remotely.
        	final AudioItem audioItem = selectedItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml last returned empty metadata, so it is not
                    // queried again and the dialog opens with empty metadata.
                    if (isNewError(audioItem.uri)) {
                        selectedItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackMetadata metadata) {
                                // Empty metadata is identified by comparing with the shared empty
                                // instance, and it marks this URI as failed.
                                if (metadata == TrackMetadata.empty())
                                    lastBadHtml = audioItem.uri;
                                showTrackInfoDialog(audioItem, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    }
                } else {
                    selectedItem = audioItem;
                    // For non-stream items the listener dismisses the progress dialog and fills
                    // the dialog fields itself, using the item's title when the metadata has none.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackMetadata metadata) {
                            final String title = metadata.getSongTitle();
                            final String album = metadata.album;
                            final String artist = metadata.artist;
                            final String year = metadata.year;
                            trackInfoLoader = null;
                            selectedItem = null;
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
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String assetFileName = audioItem.uri;
                            // Asset paths are relative to the playlist folder, or to the default
                            // folder with no playlist. Example: URI "a.mp3" in folder "F" opens
                            // "F/a.mp3"; a null or empty folder leaves the URI as is.
                            String folder = playlist != null ? playlist.folder : "Audio460659/playlist_100";
                            if (folder != null && !"".equals(folder))
                                assetFileName = folder + "/" + assetFileName;
                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoLoader = null;
                            selectedItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfoDialog(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                if (handler != null) {
                    // With no selected item the progress dialog is removed in a posted runnable,
                    // after onPrepareDialog has returned, and an error toast is shown.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio460659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // doSuper decides whether the base class also sees the item: shuffle choices always pass
        // it on, repeat choices only when there is no playlist, and unknown items always.
        boolean doSuper = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            doSuper = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            doSuper = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                doSuper = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                doSuper = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                doSuper = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share: {
            String text = "";
            // Sharing prefers the service: a prepared track gives its now-playing text, plus the
            // item URI for remote items. Otherwise the playlist's current item is described; if
            // both give nothing the app-name text is used.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null) {
                    if (item1.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item1.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                String desc = buildNowPlayingText(item1);
                text = desc;
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so setupList can restore it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio460659_activity_title);
            break;
        default:
            doSuper = true;
            break;
        }
        if (doSuper)
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void setCurrentTimeText(String timeText) {
        // The label is looked up lazily and cached; resetBlink and the blink timer use the same
        // cached view.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void showToast(String message) {
        // One Toast is reused and its text replaced, so quick repeated toggles replace the message
        // instead of queueing several.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback on another playlist counts as not playing here; exactly one of the play and
        // pause buttons stays visible.
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The radio item that matches the current shuffle mode is checked; any mode other
                // than SEQUENTIAL maps to the "on" item.
                int id = R.id.shuffle_mode_off;
                ShuffleMode sm = currentShuffleMode();
                if (sm != ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted repeat mode check the "off" item.
                int id = R.id.repeat_mode_off;
                RepeatMode rm = currentRepeatMode();
                switch (rm) {
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * View references are cached lazily and cleared in onStop; the trackInfo fields hold the
     * track-info dialog contents and are saved across configuration changes.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem selectedItem;
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the last stream whose info lookup returned empty metadata; it is written from the
     * lookup listener and compared by isNewError.
     */
    volatile String lastBadHtml;

    private void setTrackTitle(String titleText) {
        // currentTitle is stored even when the view is missing, so it is still saved as
        // "StatusText" and reapplied in onCreate.
        currentTitle = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void playTrack(int index) {
        // The playlist cursor moves first, so the play intent and the adapter both refer to the
        // new index.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        RecyclerView.Adapter adp = recyclerView.getAdapter();
        // The item comes from the adapter; without an item or a service nothing is sent to the
        // service.
        if (adp != null)
			item = (AudioItem)((PlaylistAdapter)adp).getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view reference is dropped so the next update looks it up again.
            titleView = null;
            // If the service is not bound yet, the play intent also serves to bind it, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, item not a
        // live stream, and a phone radio for the ringtone type. Each failure shows a toast;
        // otherwise SetRingtoneService receives the item, folder and type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(position))
                    ringtoneItem = playlist.getItem(position);
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }
    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int radioType = manager.getPhoneType();
            return radioType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Below API 23 write-settings access is granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; other states, including read-only,
     * fail.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        // The request is stored before any dialog opens, because the permission callbacks read it
        // back from these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Without storage permission the request goes through the system dialog, after a rationale
        // dialog when Android asks for one; the result arrives in onRequestPermissionsResult with
        // the request code as its key.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when OK is
                                // tapped, which holds the value stored above unless another
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio460659.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With permission already granted the stored type is applied at once and the pending
            // pair is cleared.
            switch (pendingRequestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * with request code 50, handled in onActivityResult; cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        final Context context = this;
        // Both buttons share one listener, which tells them apart by the button value; dismissing
        // the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; a denial just ends the request. The pending pair
        // is cleared after every result, including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void restoreListPosition() {
        // Activity.getPreferences uses this activity's own preference file; "listIndex" defaults
        // to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
        	int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }
    private void saveListPosition() {
    	if (layoutManager != null) {
    		// -1, returned when no row is fully visible or the list is empty, is stored as 0.
    		int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (topIndex == -1)
    			topIndex = 0;
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                	editor.putInt("listIndex", topIndex);
                	// With a playlist, its play-state name and current index are stored beside the
                	// scroll position.
                	if (playlist != null) {
                		editor.putString("playerState", playlist.playerState.name());
                		editor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
                    editor.commit();
                }
            }
    	}
    }

	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460659_PlaylistManager.class);
		// The placeholder playlist carries only name, modes and owner; the track resource ids
		// travel in the intent so the manager fills it, saves the result and answers with
		// PLAYLIST_EXPANDED or ERROR.
		PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Audio460659/playlist_100";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Playlist pl = expander.build();
		// The placeholder is placed in the manager's static slot before the service starts, so it
		// is in place when the expand request is handled.
		Audio460659_PlaylistManager.setCurrentPlaylist(pl);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460659_track_files);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460659_track_titles);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460659_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460659_track_types);

		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460659_playlist.json");
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		// The refresh indicator starts now, or as soon as the menu exists, and stops on
		// PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshing();
	}

	private void loadPlaylist(long flags) {
		// The argument is sent as the saved file's maximum age in milliseconds; the manager
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.action.LOAD", null, this, Audio460659_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460659_playlist.json");
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", flags);
		startService(loadIntent);
	}
	private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460659.PlaylistManager.action.SAVE", null, this, Audio460659_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460659_playlist.json");
        // The list to save travels through the manager's static slot, so it is set before the SAVE
        // service request starts.
        Audio460659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}

	private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, even while paused or stopped; it does not
        // test whether audio is actually playing.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        // Loader and selection are cleared at once; dialog changes are posted to the handler,
        // which swaps the progress dialog for the info dialog.
        trackInfoLoader = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcastInfo;
        // Real metadata, told from the shared empty instance by identity, adds the song title
        // after a blank line and a listener summary. Example: station "S" playing "T" gives the
        // title S, two line separators, then T.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // A non-zero metadata status reads as online; zero reads as offline.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo = status + eol +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Without metadata only the item's title and description are shown, and the
            // stream-info section stays empty and hidden.
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream info has no artist, album or year fields, so those parts are cleared and hidden
        // in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewError(String uri) {
        // A null URI is never new; any other URI is new unless it equals the last failed stream.
        return (uri != null && !uri.equals(lastBadHtml));
    }
    private String buildNowPlayingText(AudioItem audioItem) {
    	// Builds the "listening to" text for an item: its title with any artist, album and year in
    	// parentheses, then the URI for remote items. An empty title falls back to the bare URI
    	// with no extras, and a null item gives an empty name.
    	String nowPlaying = "";
        if (audioItem != null) {
        	nowPlaying = audioItem.title;
        	if (nowPlaying == null || nowPlaying.length() <= 0) {
            	nowPlaying = audioItem.uri;
        		if (nowPlaying != null && nowPlaying.length() > 0) {
                	nowPlaying = audioItem.uri;
        		} else {
        			nowPlaying = "";
        		}
        	} else {
        		boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
            	boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
            	boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
            	// Present parts are joined with ", " inside one pair of parentheses. Example:
            	// title "Song", artist "A", year "1999", no album gives "Song (A, 1999)".
            	if (hasArtist || hasAlbum || hasYear) {
            		nowPlaying = nowPlaying + " (";
            		if (hasArtist) {
            			nowPlaying = nowPlaying + audioItem.artist;
            			if (hasAlbum) {
            				nowPlaying = nowPlaying + ", " + audioItem.album;
            				if (hasYear) {
            					nowPlaying = nowPlaying + ", " + audioItem.year;
            				}
            			} else {
            				if (hasYear) {
            					nowPlaying = nowPlaying + ", " + audioItem.year;
            				}
            			}
            		} else {
            			if (hasAlbum) {
            				nowPlaying = nowPlaying + audioItem.album;
            				if (hasYear) {
            					nowPlaying = nowPlaying + ", " + audioItem.year;
            				}
            			} else if (hasYear) {
            				nowPlaying = nowPlaying + audioItem.year;
            			}
            		}
            		nowPlaying = nowPlaying + ")";
            	}
            	// For remote items the URI follows after a space, so the shared text links to the
            	// stream or file.
            	if (audioItem.isRemote()) {
                	if (nowPlaying.length() > 0) {
                		nowPlaying += " ";
                	}
            		nowPlaying += audioItem.uri;
            	}
        	}
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

}

/*
 * Shows a fixed audio playlist in a RecyclerView under a control bar (play, pause, previous, next,
 * seek bar, shuffle and repeat) and drives the playback service by sending it intents while bound
 * to it. Loading, expanding and saving the playlist go to Audio460632_PlaylistManager as service
 * requests. Their results come back as local broadcasts, and PlaylistManagerReceiver installs the
 * resulting playlist, keeps the user's shuffle and repeat modes on it and hands it to the playback
 * service. AudioServiceReceiver keeps the control bar in step with playback, but only while the
 * service holds this screen's playlist. Binding and receiver registration happen in onStart and
 * are undone in onStop, and the cache service connection starts CacheSyncTask to reconcile cache
 * records with files on disk. Per-track context actions set a track as ringtone, notification or
 * alarm sound once permissions allow, share it, or show its info through a progress dialog (3)
 * followed by an info dialog (2).
 */
package com.mivorio.dev717264.app887919;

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

public class Audio460632 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Receives the playback service's local broadcasts and turns each one into control-bar
     * updates; registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds some other playlist, so playback
            // started from another playlist never changes this control bar.
            if (!Audio460632.this.isServicePlayingPlaylist()) {
                return;
            }
            // The state extra is parsed with PlaybackState.valueOf, so a missing or unknown state
            // name makes this throw rather than fall through to the default branch.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting, so the title is taken from the service and the seek
                    // bar and elapsed time go back to zero; passing true shows the pause button.
                    case Preparing:
                        if (Audio460632.this.audioService != null) {
                            Audio460632.this.setTrackTitle(Audio460632.this.audioService.getNowPlayingText());
                        }
                        Audio460632.this.updatePlayPauseButtons(true);
                        Audio460632.this.stopTextBlink();
                        if (Audio460632.this.seekBar != null) {
                            Audio460632.this.seekBar.setProgress(0);
                        }
                        Audio460632.this.setCurrentTimeText("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is cleared
                    // unless it already shows the no-track placeholder, which is kept.
                    case Stopped:
                        if (Audio460632.this.seekBar == null) {
                            Audio460632.this.seekBar = (SeekBar) Audio460632.this.findViewById(R.id.seekbar);
                        }
                        if (Audio460632.this.seekBar != null) {
                            Audio460632.this.seekBar.setProgress(0);
                        }
                        Audio460632.this.setCurrentTimeText("0:00");
                        Audio460632.this.updatePlayPauseButtons(false);
                        Audio460632.this.stopTextBlink();
                        if (Audio460632.this.statusText != null && !Audio460632.this.statusText.equals(Audio460632.this.getString(R.string.no_track))) {
                            Audio460632.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads the duration and position again and starts the
                    // once-a-second progress ticks.
                    case Playing:
                        Audio460632.this.updatePlaybackUi();
                        Audio460632.this.updatePlayPauseButtons(true);
                        Audio460632.this.stopTextBlink();
                        break;
                    // While paused, the elapsed-time label blinks; each of the other states stops
                    // the blink.
                    case Paused:
                        Audio460632.this.updatePlayPauseButtons(false);
                        if (Audio460632.this.blinkHelper != null) {
                            Audio460632.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so rows can show the new play state;
                // recyclerView is assumed to be set, which onCreate does before any receiver is
                // registered.
                RecyclerView.Adapter adapter = Audio460632.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is in the same unit as the seek bar's maximum, which
            // updatePlaybackUi takes from getDuration; a missing extra counts as 0.
            if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio460632.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    Audio460632.this.seekBar.setProgress(position);
                    Audio460632.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows the no-track placeholder. A real text is blanked
            // while the service is stopped and the title is not already the placeholder, which
            // matches what the Stopped case leaves on screen.
            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio460632.this.getString(R.string.no_track);
                } else if (Audio460632.this.audioService != null && Audio460632.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio460632.this.statusText != null && !Audio460632.this.statusText.equals(Audio460632.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio460632.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio460632.this.setTrackTitle(errorMessage);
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
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies to LOAD, EXPAND and SAVE requests. LOADED and EXPANDED both
     * take the playlist the manager publishes, give it the user's current shuffle and repeat
     * modes, hand it to the service and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced below. It is true when a service is
                // bound and its playlist is either null or the same playlist as the old one.
                // Example: service bound with no playlist gives true, service on a different
                // playlist gives false, no service gives false.
                boolean isServicePlayingOldPlaylist = !(Audio460632.this.audioService == null || Audio460632.this.audioService.getPlaylist() != null && !Audio460632.this.audioService.getPlaylist().isSamePlaylist(Audio460632.this.playlist));
                // The modes are read before the new playlist is installed, so the incoming list
                // inherits the user's choice instead of whatever it carried.
                Playlist.RepeatMode repeatMode = Audio460632.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460632.this.getShuffleMode();
                Playlist playlist = Audio460632_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio460632.this.playlist = playlist;
                    Audio460632.this.playlist.repeatMode = repeatMode;
                    Audio460632.this.playlist.shuffleMode = shuffleMode;
                    // this.playlist already points at the new list here, so syncServicePlaylist
                    // compares the service's list against the new one.
                    Audio460632.this.syncServicePlaylist(Audio460632.this.playlist);
                    Audio460632.this.refreshList();
                    Audio460632.this.updateShuffleIndicator(Audio460632.this.getShuffleMode());
                    Audio460632.this.updateRepeatIndicator(Audio460632.this.getRepeatMode());
                    // A loaded playlist is written straight back to the same file; the EXPANDED
                    // branch skips this because its request asked the manager to save after
                    // expanding.
                    Audio460632.this.savePlaylist();
                    // A service that was on the old version of this playlist, or had none, is
                    // given the new object and restarts from position 0.
                    if (isServicePlayingOldPlaylist) {
                        Audio460632.this.audioService.setPlaylist(Audio460632.this.playlist);
                        Audio460632.this.audioService.startPosition = 0;
                    }
                    Audio460632.this.updatePlaybackUi();
                    // updatePlaybackUi never starts the blink, so a service already paused on this
                    // playlist gets it started here.
                    if (Audio460632.this.audioService != null && Audio460632.this.isServicePlayingPlaylist() && Audio460632.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio460632.this.blinkHelper != null) {
                        Audio460632.this.blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist through an EXPAND request,
                // which also starts the refresh spinner.
                Audio460632.this.expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch without the extra save; the spinner stops
                // afterwards whether or not a playlist was obtained.
                boolean isServicePlayingOldPlaylist2 = !(Audio460632.this.audioService == null || Audio460632.this.audioService.getPlaylist() != null && !Audio460632.this.audioService.getPlaylist().isSamePlaylist(Audio460632.this.playlist));
                Playlist.RepeatMode repeatMode = Audio460632.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460632.this.getShuffleMode();
                Playlist playlist2 = Audio460632_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    Audio460632.this.playlist = playlist2;
                    Audio460632.this.playlist.repeatMode = repeatMode;
                    Audio460632.this.playlist.shuffleMode = shuffleMode;
                    Audio460632.this.syncServicePlaylist(Audio460632.this.playlist);
                    Audio460632.this.refreshList();
                    Audio460632.this.updateShuffleIndicator(Audio460632.this.getShuffleMode());
                    Audio460632.this.updateRepeatIndicator(Audio460632.this.getRepeatMode());
                    if (isServicePlayingOldPlaylist2) {
                        Audio460632.this.audioService.setPlaylist(Audio460632.this.playlist);
                        Audio460632.this.audioService.startPosition = 0;
                    }
                }
                Audio460632.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING has
                // an effect, stopping the spinner; other statuses leave the screen as it is.
                // PLAYLIST_SAVED is not handled at all.
                String stringExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio460632.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each cache record of the current playlist in line with the files
     * on disk and with the playback service's state. The caller must set activity before execute,
     * as the cache connection does; doInBackground returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460632 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The task reads the activity's fields from its worker thread while the main thread
            // may replace them, so each field is checked before use and the playlist is also
            // re-read through this.activity inside the loops.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is touched and the result
            // is false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The current item is the service's own only when the service holds this
                    // playlist; otherwise AudioItem.empty() is what each row is compared with.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops at the next row once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A record flagged as downloaded keeps the flag only while caching
                                // is enabled and its file exists. Example: caching turned off in
                                // settings clears the flag and marks the pass as changed.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the record fetched above, before any of
                                // the updates in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again when auto-download is on, but only
                                // if downloadable and not a live stream; re-queuing does not count
                                // as a change.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets its mark from the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED. Any other service state skips the row and leaves its
                            // record alone. This step runs even when the row has no cache record
                            // yet.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-flag repairs above are
                    // made; no play-state marks are set and nothing is re-queued.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            // Nothing is redrawn after a cancel or when no record changed.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Running cache reconciliation; cancelled and cleared in onStop, replaced each time the cache
     * service connects.
     */
    private CacheSyncTask cacheTask;
    private PlaylistLoader cacheUpdater;
    private View trackInfoView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which makes the next
     * updatePlaybackUi take the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * Fetched again at the top of updatePlaybackUi and nulled in onStop, which also ends the
     * progressUpdater chain on its next tick.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colour for play, pause, previous, next, the title and both time labels, and for shuffle or
     * repeat when active. It keeps this starting value until applyThemeColors assigns one.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when off; applyThemeColors derives it from
     * accentColor.
     */
    private int inactiveColor = -536870913;
    private int backgroundColor;
    /**
     * Whether the track resources need the manager to expand them. It decides between loading from
     * file and building the list in onCreate, and gates the save in onStop and the reload in
     * onRestart; kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the spinner is wanted before the options menu exists, so onCreateOptionsMenu can
     * start it; saved as StartProgressWhenActionReady.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh item in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Request to start track 0 once both the list and the service are ready; refreshList and
     * onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Current phase of the elapsed-time blink, flipped on each blink tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private static boolean sharedFlag = true;
    /**
     * Gate shared by every instance of this class; shouldShowAds asks it.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * Theme id from AppTheme, resolved once in onCreate and used to pick the app name shown in
     * share text.
     */
    int defaultIconIndex = -1;

    /**
     * Moves the local selection to index and, when the adapter has an item there and a service is
     * bound, hands the whole playlist to the service and asks it to play that index. The intent
     * goes through startService, so playback is a started service and outlives this screen's
     * unbind in onStop.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // An index with no adapter item, or no service, stops here after only the local selection
        // has moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached view makes updatePlaybackUi take the new track's title from the
            // service.
            this.trackTitleView = null;
            // audioService can still be set after onServiceDisconnected cleared serviceBound; in
            // that case a fresh bind with the same intent is started, and onServiceConnected
            // refreshes the bar once it completes.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without a menu yet,
     * progressVisible records the request and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressVisible = false;
        } else {
            // start once the menu item exists
            this.progressVisible = true;
        }
    }

    /**
     * progressVisible is cleared in both cases so a later menu creation does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressVisible = false;
    }

    /**
     * Builds an empty playlist with this screen's name, source, modes and owner class, publishes
     * it as the manager's current playlist and then sends the EXPAND request with the four track
     * resource arrays. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460632_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460632/playlist_74";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is published before startService sends the request.
        Playlist cp = expander.build();
        Audio460632_PlaylistManager.setCurrentPlaylist(cp);
        // The four arrays and the file name are the same ones onCreate uses, so expanding and
        // loading work on one playlist file.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460632_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460632_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460632_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460632_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460632_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reads the first-row index that saveScrollPosition stored in this activity's private
     * preferences; 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, each
     * time the screen pauses.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as with an empty list, gives -1, which is stored as 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        // playerState is copied from the service in syncServicePlaylist, so it
                        // records the service state at the last sync.
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist, then asks the manager to write it
     * to the same file that LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.SAVE", null, this, Audio460632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460632_playlist.json");
        Audio460632_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Reads the stored repeat mode, OFF when the key is absent. An unknown stored name makes
     * valueOf throw; null comes back only when getPrefs gives null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Preferences come first, so the fallbacks (playlist, then service, then OFF) apply only when
     * no preferences object is available. Example: a stored ONE_TRACK wins over a playlist set to
     * ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffle and repeat choices live in this file under the keys PLAYLIST_MODE and REPEAT_MODE;
     * its name is not tied to this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use with this activity as its context-menu and click listener,
     * otherwise swaps in the current playlist. Then it restores the scroll position and serves any
     * pending auto-play request.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460632));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Restoring after the adapter is set makes sure the position refers to rows that
            // exist.
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a running track or one paused on this playlist is left alone. The
                // request is cleared either way. Example: autoPlayTrack 3 with the service paused
                // on another list calls playTrack(3) and resets autoPlayTrack to -1.
                if (this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.pendingAutoPlay = false;
                    this.autoPlayTrack = -1;
                    return;
                } else if (this.pendingAutoPlay) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    this.pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. Without a service on this playlist the bar shows
     * an idle state; otherwise the seek bar, title, times and buttons are read from the service.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Idle state: seek bar disabled and at zero, play button shown, both times 0:00,
            // placeholder title, blink stopped and list redrawn.
            if (this.audioService == null || !isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTextBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            int position;
            String timeString;
            this.seekBar.setEnabled(true);
            // Before the service is prepared only the progress is reset; duration, title and times
            // keep their previous values.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was just reset, no title has been set,
                // or the placeholder is showing, so any other text that is already shown stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getCurrentPosition();
                // A position of -1 shows as 0:00 with the seek bar at zero; the same applies to a
                // duration of -1 below.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                position = this.audioService.getDuration();
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                } else {
                    timeString = "0:00";
                }
                setTotalTimeText(timeString);
                // progressUpdater re-posts itself each second for as long as the service is
                // playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on each call. User drags seek the service only while it is
            // on this playlist, but the elapsed-time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio460632.this.audioService != null) {
                        if (Audio460632.this.isServicePlayingPlaylist()) {
                            Audio460632.this.audioService.seekTo(progress);
                        }
                        Audio460632.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * One-second progress tick. It stops re-posting once the service is no longer playing, and
     * does nothing after onStop nulls seekBar or while no service is bound.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // On a -1 position the elapsed time shows 0:00.
            if (Audio460632.this.audioService != null && Audio460632.this.seekBar != null) {
                int position = Audio460632.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio460632.this.seekBar.setProgress(position);
                    Audio460632.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio460632.this.seekBar.setProgress(position);
                    Audio460632.this.setCurrentTimeText("0:00");
                }
                if (Audio460632.this.audioService.isPlaying()) {
                    Audio460632.this.seekBar.postDelayed(Audio460632.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only when a service is bound, a playlist is loaded and the two are the same playlist by
     * isSamePlaylist; the receiver, the buttons and the seek listener all use it as their gate.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the playlist file, passing the allowed age in milliseconds; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.action.LOAD", null, this, Audio460632_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460632_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Brings the service's playlist in line with the given one, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // No-op without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the service's list differs from
                // this.playlist by matches yet is the same playlist by identity.
                if (!svcPlaylist.matches(this.playlist)) {
                    // A service on another playlist keeps it untouched, and the new list is not
                    // handed over.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted while its item is still the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI. Example: the current track moves from row 2 to
                    // row 5 after a refresh, and indexOf gives 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is stored on the playlist, where saveScrollPosition reads it
                // back.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached also when the service had no playlist or its list matched, so the new list
            // always replaces the service's one here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty names give false; the path comes from the cache service.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not consulted; the permission is checked again. When granted, the
            // pending action resumes; when not, the pending fields are cleared.
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the control bar and list, restores state, then either reuses a manager request
     * already running, loads the playlist file, or builds the playlist in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460632_activity_title);
        // The control bar is inflated from a stub. NO_ID keeps the id of the inflated layout's
        // own root. If inflation yields nothing, the stub is hidden with GONE.
        ViewStub stub2 = (ViewStub) findViewById(R.id.music_controls);
        if (stub2 != null) {
            stub2.setLayoutResource(R.layout.music_controls);
            stub2.setInflatedId(View.NO_ID);
            if (stub2.inflate() == null) {
                stub2.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView its own size does not depend on the adapter's contents.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once, so it stays the same across later calls.
        if (this.defaultIconIndex == -1) {
            this.defaultIconIndex = AppTheme.getThemeId(this);
        }
        boolean deferExpand = false;
        // The keys here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup was underway, so the load below asks for a fresh copy with an
            // allowed age of 0.
            if (this.pendingItem != null) {
                deferExpand = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored at once so the bar is not blank before the service binds.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // A spinner requested before recreation starts again when the menu is created.
            this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreating the screen does
        // not replay the track; -1 means no request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each create, so only requests made in this instance count.
        this.pendingAutoPlay = false;
        // A manager request already running, for example one started before the screen was
        // recreated, is not repeated; its reply arrives through the receiver registered in
        // onStart. The spinner resumes only for an expand.
        if (Audio460632_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460632_track_types, R.array.Audio460632_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio460632_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists load from file with an allowed age of 86400000 ms (24 hours),
            // or 0 while track info is showing or pending.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460632_track_types, R.array.Audio460632_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs = 86400000L;
                if (this.showingTrackInfo || deferExpand) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Playlists that need no expansion are built here from the four resource arrays
                // and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460632/playlist_74";
                Playlist.PlaylistExpander plx = expander.addTracks(this, R.array.Audio460632_track_files, R.array.Audio460632_track_titles, R.array.Audio460632_track_descriptions, R.array.Audio460632_track_types);
                plx.source = Playlist.PlaylistSource.AUTOMATIC;
                plx.shuffleMode = getShuffleMode();
                plx.repeatMode = getRepeatMode();
                plx.ownerClassName = getClass().getName();
                this.playlist = plx.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into the contentAdLayout container; reloadAds fills the same container
        // again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation at creation time is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds both services once, registers the three local receivers once, then redraws the control
     * bar, which stays idle until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second onStart from binding again before onServiceConnected
        // arrives; the cache service is bound alongside and shares these flags.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            // The cache binding triggers CacheSyncTask through audioCacheServiceConnection.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null only when unregistered, as onStop leaves it, so register and
        // unregister stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev717264.app887919.Audio460632.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * On return from the background, expandable playlists are refreshed according to the manager's
     * last status: EXPANDED runs another expand, SAVED reloads with an allowed age of 86400000 ms
     * (24 hours), and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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

    /**
     * Marks that the screen is being retained for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll position and player state are saved on every pause, so a recreated screen can restore
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters all
     * three receivers and drops cached views so the next onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager reports a save or expand in progress.
        if (this.playlistExpandable && !Audio460632_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) makes the loop in doInBackground stop at its next row and keeps
        // onPostExecute from redrawing.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in progress is undone too, and both flags are cleared, so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again on next use; a null seekBar also ends the progress
        // ticks.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem thisMenuItem = menu.findItem(R.id.shuffle_mode);
        if (thisMenuItem != null) {
            SubMenu subMenu = thisMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int selectedId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }
                thisMenuItem = subMenu.findItem(selectedId);
                if (thisMenuItem != null) {
                    thisMenuItem.setChecked(true);
                }
            }
        }
        thisMenuItem = menu.findItem(R.id.repeat_mode);
        if (thisMenuItem != null) {
            SubMenu subMenu = thisMenuItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any mode not listed map to the off item.
                int selectedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                thisMenuItem = subMenu.findItem(selectedId);
                if (thisMenuItem != null) {
                    thisMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * statusText is updated even when the view is missing; it is saved with the instance state and
     * compared with the placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup; nothing is shown if the layout has no time_current view. setTotalTimeText below
     * does the same for time_total.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller passes true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL and any mode not listed reset the icon with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // SHUFFLE only changes the tint and keeps whatever icon is set.
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastPrompt) {
        // Only a switch to SHUFFLE reorders the local list; switching to SEQUENTIAL just sets the
        // mode.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local one.
                // When both fields refer to one object, as after onServiceConnected adopted the
                // service's list, the order already matches and no second shuffle is done. Without
                // a local playlist the service's list is always shuffled.
                boolean shuffle = this.playlist != null ? !svcPlaylist.hasSameOrder(this.playlist) : true;
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the mode is stored before any later read by
        // loadShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastPrompt != null && toastPrompt.length() > 0) {
            showToast(toastPrompt);
        }
    }

    /**
     * Each repeat mode gets its own icon and tint: OFF plain icon with the inactive colour,
     * ONE_TRACK the repeat-one icon with the accent, ALL_TRACKS plain icon with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Repeat mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, in that order, then the optional toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastPrompt) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastPrompt != null && toastPrompt.length() > 0) {
            showToast(toastPrompt);
        }
    }

    /**
     * Share is always shown as an action when enabled, otherwise removed. The refresh item is kept
     * only for expandable playlists, and its reference lets the spinner be started and stopped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.enableShareMenu) {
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
        // A spinner requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressVisible) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu; items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        boolean result = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Scroll position is saved first, because the rebuilt list comes back through
            // refreshList, which restores it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460632_activity_title);
                result = true;
                break;
            // The repeat items act only with a playlist loaded; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // With a prepared service the text is built from the service's title and, for remote
            // items, its URI. Otherwise it comes from the local playlist's current item, if any.
            case R.id.share:
                shareText = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    // The placeholder title is not shared as if it were a track.
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                }
                // Empty text falls back to the app's name in the same sentence.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, this.defaultIconIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent to the service only when one is bound, but the item counts as handled
            // either way.
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Handles the control-bar buttons; previous and next reach the service only while it holds
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent;
            int i = v.getId();
            // Play hands the local playlist to the service and plays its current index, or index 0
            // without a playlist.
            if (i == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio460632_activity_title);
                }
            } else if (i == R.id.pause) {
                // Pause and stop act only through a bound service.
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (i == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else {
                if (i == R.id.prev) {
                    if (isServicePlayingPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    } else if (this.playlist != null) {
                        // Without the service on this playlist, previous and next only move the
                        // local selection and redraw; playback does not start.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (i == R.id.next) {
                    if (isServicePlayingPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (i == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (i == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // each step.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back, so track info, spinner, menu and title survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live info dialog only while it is showing; otherwise
        // the last stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The item id carries the row position and the group id carries the action: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid position leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item; a null item only gets a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device reports a phone service.
            if (this.enableRingtoneAction && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.enableNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.enableAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.enableShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, using the item id as the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int audioPosition = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (audioPosition == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent;
        // Groups 1 to 6 come from onCreateItemContextMenu. Groups 11 to 19 are handled here too,
        // for download, cache and playback actions on a row.
        switch (item.getGroupId()) {
            // Groups 1 to 3 double as request codes: they pass through the write-settings check,
            // then setRingtoneWithPermission maps them to sound types 1, 2 and 4.
            case 1:
                if (this.enableRingtoneAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, audioPosition);
                    } else {
                        requestWriteSettingsPermission(1, audioPosition);
                    }
                }
                break;
            case 2:
                if (this.enableNotificationAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, audioPosition);
                    } else {
                        requestWriteSettingsPermission(2, audioPosition);
                    }
                }
                break;
            case 3:
                if (this.enableAlarmAction) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, audioPosition);
                    } else {
                        requestWriteSettingsPermission(3, audioPosition);
                    }
                }
                break;
            // The share text comes from getNowPlayingText for the chosen row, falling back to the
            // app name when empty.
            case 4:
                if (this.enableShareAction) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(audioPosition);
                        if (item2 != null) {
                            String text = getNowPlayingText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, this.defaultIconIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
            // Showing dialog 3 makes onPrepareDialog start the info lookup for pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(audioPosition);
                    if (item3 != null) {
                        this.pendingItem = item3;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a track and plays it once the download finishes. The play intent carries
            // the index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file. It is itself wrapped in a PendingIntent handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(audioPosition);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one with the same intent, which the system would
                        // otherwise reuse.
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", audioPosition);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460632_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        // The reload PendingIntent also gets its own request code.
                        Intent loadIntent = Audio460632_PlaylistManager.createLoadIntent(this, "Audio460632_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                        // Without a PendingIntent the download is not started and an error toast
                        // shows.
                        if (autoPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the same download
                        // goes through a DOWNLOAD intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(cacheItem.uri, false, true, autoPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio460632_activity_title);
                    }
                }
                break;
            // Queues a download without auto-play, directly or through a DOWNLOAD intent when the
            // cache service is not bound; live streams and non-downloadable items are ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(audioPosition);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item4.uri);
                            break;
                        }
                        serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item4.uri);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem item5 = this.playlist.getItem(audioPosition);
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                    }
                }
                break;
            // Both play groups behave like a row click.
            case 14:
            case 15:
                playTrack(audioPosition);
                getEventName();
                getString(R.string.Audio460632_activity_title);
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist; other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // For the service's current track the track restarts from 0 and its stored size
            // resets; any other row only gets its size reset, and only with a bound cache service.
            // The list redraws when something was done.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean cache = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(audioPosition), 0);
                        }
                        cache = true;
                    } else if (this.audioCacheService != null) {
                        // The URI comes straight from the playlist by position; no item null check
                        // is made on this path.
                        this.audioCacheService.setItemSize(this.playlist.getUri(audioPosition), 0);
                        cache = true;
                    }
                    if (cache) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(audioPosition);
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item6.uri);
                            break;
                        }
                        serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item6.uri);
                        startService(serviceIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when its conditions skipped the
        // action.
        return true;
    }

    /**
     * Before Android 6.0 the permission is granted at install, so the check is treated as passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The requested action waits in the pending fields until the user comes back from the system
     * screen to onActivityResult. The positive button opens the write-settings page for this
     * package. The negative button, any other button and cancelling all discard the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int audioPosition) {
        // The pending fields are set before the dialog so onActivityResult can resume the action
        // after the system screen.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = audioPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio460632.this.pendingRequestCode = -1;
                        Audio460632.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the system screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        Audio460632.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio460632.this.pendingRequestCode = -1;
                        Audio460632.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio460632.this.pendingRequestCode = -1;
                Audio460632.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Setting a sound also needs storage write permission. The pending fields are set first so
     * onRequestPermissionsResult can resume with the same track, and the action code doubles as
     * the permission request code.
     */
    private void setRingtoneWithPermission(int soundType, int audioPosition) {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = audioPosition;
        // Without the permission either a rationale dialog or the system request is shown, and the
        // sound is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button requests the permission with the pending
            // code; every other outcome clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio460632.this.pendingRequestCode = -1;
                                Audio460632.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460632.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio460632.this.pendingRequestCode);
                                return;
                            default:
                                Audio460632.this.pendingRequestCode = -1;
                                Audio460632.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460632.this.pendingRequestCode = -1;
                        Audio460632.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Direct request using soundType (1, 2 or 3) as the code, which
            // onRequestPermissionsResult maps back.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Action codes map to sound types 1, 2 and 4. Example: group 3 (alarm) calls
        // setAsSound(position, 4), and getSoundTypeName(4) gives the alarm string.
        switch (soundType) {
            case 1:
                setAsSound(audioPosition, 1);
                break;
            case 2:
                setAsSound(audioPosition, 2);
                break;
            case 3:
                setAsSound(audioPosition, 4);
                break;
            default:
                break;
        }
        // Cleared once handled, so a later settings return does not repeat the action.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the state string the platform reports when external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Only 1, 2 and 4 are valid and any other value throws; the callers in this class pass only
     * these.
     */
    private String getSoundTypeName(int soundType) {
        String resourceName;
        switch (soundType) {
            case 1:
                resourceName = getString(R.string.ringtone);
                break;
            case 2:
                resourceName = getString(R.string.notification_sound);
                break;
            case 4:
                resourceName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return resourceName;
    }

    /**
     * Checks in order that storage is mounted, a playlist is loaded, the index gives an item, the
     * item is not a live stream, and, for ringtones only, that the device has a phone service.
     * Each failure shows its own toast.
     */
    private void setAsSound(final int audioPosition, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(audioPosition)) {
                audioItem = this.playlist.getItem(audioPosition);
            }
            if (audioItem != null) {
                Intent intent;
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || soundType != 1) {
                    // The item, the playlist folder and the sound type go to SetRingtoneService;
                    // its outcome comes back as a broadcast to SetRingtoneReceiver.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time label is made visible again, since the blink may have stopped on its hidden phase;
     * nothing happens before the label has been looked up.
     */
    private void stopTextBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the elapsed-time label by the current phase, then flips the phase.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460632.this.currentTimeView != null) {
                Audio460632.this.currentTimeView.setVisibility(Audio460632.this.textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio460632.this.textBlinkVisible = !Audio460632.this.textBlinkVisible;
            }
        }
    });

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the class list from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Audio460632_activity_title);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460632_activity_title);
    }

    /**
     * The "none" argument goes to the shared gate, which decides whether ads show.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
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
     * An accent of -1 leaves the control bar background as it is; the primary colour goes to
     * applyThemeColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int accentColor, int primaryColor) {
        if (accentColor != -1) {
            this.backgroundColor = accentColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Sets accentColor from the given colour, or from the toolbar theme's text colour when given
     * -1, derives inactiveColor from it, then tints the control bar.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = primaryColor;
        }
        // Without a toolbar theme attribute the inactive colour stays equal to the accent.
        this.inactiveColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }
        // Play, pause, previous, next and the texts get the accent; shuffle and repeat get the
        // inactive colour until their update methods recolour them for the active modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * One Toast is reused, so quick successive toggles replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 in these two means no pending sound action. They are set before a permission step and
     * cleared once it resolves.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags gate both the context-menu entries and their handlers, and the share item in the
     * options menu.
     */
    private boolean enableRingtoneAction = true;
    private boolean enableNotificationAction = true;
    private boolean enableAlarmAction = true;
    private boolean enableShareAction = true;
    private boolean enableShareMenu = true;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists; saved with the instance
     * state.
     */
    private String statusText;

    /**
     * Builds the sentence used when sharing a track. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)"; with an album "LP" it gives "Song (LP, Band,
     * 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // Without album, artist or year the title stands alone, with no parentheses.
                if (useAlbum || useArtist || useYear) {
                    nowPlayingText = title + " (";
                    if (useAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (useArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (useYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (useArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (useYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (useYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // A track without a title uses its URI; with neither, the inner text is empty.
                nowPlayingText = item.uri;
            }
        }
        // The result is always wrapped in the listening_to string, even for a null item.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Connection to the playback service; it is bound in onStart and in playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service object is taken from the binder's serviceRef.
            Audio460632.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio460632.this.serviceBound = true;
            Audio460632.this.updatePlaybackUi();
            // A service already paused on this playlist makes the elapsed time blink from the
            // start.
            if (Audio460632.this.audioService != null && Audio460632.this.isServicePlayingPlaylist() && Audio460632.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio460632.this.blinkHelper != null) {
                    Audio460632.this.blinkHelper.start();
                }
            }
            // An empty service gets this playlist without starting playback. A service on the same
            // playlist is adopted instead, so this screen shares its object, current index and
            // order. A service on another playlist keeps it.
            if (Audio460632.this.playlist != null && Audio460632.this.audioService != null) {
                Playlist svcPlaylist = Audio460632.this.audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    Audio460632.this.audioService.setPlaylist(Audio460632.this.playlist);
                    Audio460632.this.audioService.startPosition = 0;
                    Audio460632.this.audioService.setAutoPlay(false);
                } else if (Audio460632.this.playlist.isSamePlaylist(svcPlaylist)) {
                    // The adapter is pointed at the adopted object so rows reflect the service's
                    // order.
                    Audio460632.this.playlist = svcPlaylist;
                    Audio460632.this.audioService.startPosition = 0;
                    Audio460632.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio460632.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // As in refreshList, auto-play starts only when the service is stopped, or paused
                // on another playlist. Both paths clear the request.
                if (Audio460632.this.autoPlayTrack >= 0) {
                    if (Audio460632.this.audioService.isStopped() || (Audio460632.this.audioService.isPaused()
                            && !Audio460632.this.playlist.isSamePlaylist(Audio460632.this.audioService.getPlaylist()))) {
                        Audio460632.this.playTrack(Audio460632.this.autoPlayTrack);
                    }
                    Audio460632.this.autoPlayTrack = -1;
                    Audio460632.this.pendingAutoPlay = false;
                } else if (Audio460632.this.pendingAutoPlay) {
                    Audio460632.this.playTrack(0);
                    Audio460632.this.pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn once the service is bound, so the service's modes are
            // available as a fallback.
            Audio460632.this.updateShuffleIndicator(Audio460632.this.getShuffleMode());
            Audio460632.this.updateRepeatIndicator(Audio460632.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference, and playTrack binds again
        // when it sees serviceBound false.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio460632.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it is bound alongside the playback service in onStart.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio460632.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio460632.this.cacheServiceBound = true;
            // The cache switches to the common audio_cache.dat and merges this screen's own cache
            // file into it before reconciliation starts.
            Audio460632.this.audioCacheService.switchCache("audio_cache.dat");
            Audio460632.this.audioCacheService.mergeAndDelete("Audio460632_cache.dat");
            // A new task per connection; onStop cancels it.
            Audio460632.this.cacheTask = new CacheSyncTask();
            Audio460632.this.cacheTask.activity = Audio460632.this;
            Audio460632.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio460632.this.cacheServiceBound = false;
            Audio460632.this.cacheUpdater = null;
        }
    };
    /**
     * Set on connection and cleared in onDestroy; most of the class checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * True from the moment a bind is issued until onStop, so onStart does not bind twice.
     */
    private boolean serviceBinding = false;

    /**
     * Display rotation when the screen was created.
     */
    private int initialRotation = -1;
    /**
     * Track index to play once the list and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item while the menu exists and the refresh action is kept; null otherwise.
     */
    private MenuItem refreshMenuItem;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels an info lookup in flight and stops the blink timer so neither runs on a destroyed
     * screen.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        // Dropped so the destroyed screen no longer uses the service.
        this.audioService = null;
        this.blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Builds the managed dialogs: 2 shows track info, 3 shows a progress spinner during the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio460632.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460632.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                // Indeterminate progress while a TrackInfoTask runs; onPrepareDialog starts that
                // task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio460632.this.infoTask != null) {
                            Audio460632.this.infoTask.cancel(true);
                            Audio460632.this.infoTask = null;
                            Audio460632.this.pendingItem = null;
                            Audio460632.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the info lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section hides its heading, divider and text together when its value is
        // null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View child;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                // Same pattern repeats for album, year, stream status and description below.
                child = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                child = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                child = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                child = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                child = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // Description is the only section whose display also restores the saved scroll
                // offset.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (child != null) {
                        child.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio460632.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (child != null) {
                        child.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup picks a task by item type: stream metadata for live streams, asset
            // metadata for bundled files, remote metadata for everything else.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream whose URL equals lastBadHtml skips the network lookup and shows
                // the item's own info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                Audio460632.this.showTrackInfo(item, metadata);
                            }
                        });
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // The listener passes the result to showTrackInfo, which removes dialog 3 and
                // shows dialog 2.
                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(TrackMetadata metadata) {
                        Audio460632.this.showTrackInfo(item, metadata);
                    }
                };
                // Asset paths are prefixed with the playlist folder. Example: folder
                // "Audio460632/playlist_74" and uri "a.mp3" give "Audio460632/playlist_74/a.mp3";
                // a null or empty folder leaves the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(listener);
                    this.infoTask = task2;
                    try {
                        String filename = item.uri;
                        // Without a playlist the folder falls back to the name the playlist is
                        // built with.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio460632/playlist_74";
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        task2.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException assetEx) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // item's own info is shown, posted so the dialog is removed after
                        // onPrepareDialog returns.
                        assetEx.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio460632.this.removeDialog(3);
                                    Audio460632.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Remote items get their metadata from their URI.
                RemoteInfoTask task3 = new RemoteInfoTask(listener);
                this.infoTask = task3;
                task3.execute(new String[]{item.uri});
            } else if (this.handler != null) {
                // Nothing to look up, as when a restored dialog outlived its lookup; the dialog is
                // removed once onPrepareDialog has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio460632.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null URL other than the last one recorded in lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Turns a lookup result into the trackInfo fields and shows dialog 2. The work is posted to
     * the main-thread handler because listener calls may arrive from a task thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first stops a later onPrepareDialog(3) from starting the same lookup
        // again.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460632.this.removeDialog(3);
                    String shoutcastText;
                    // Null or the empty() value (compared by reference) shows just the item's
                    // title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio460632.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String streamTitle = metadata.getSongTitle();
                        // A stream song title is added under the item's title after a blank line.
                        if (streamTitle.length() > 0) {
                            Audio460632.this.trackInfoTitle = item.title + newline + newline + streamTitle;
                        } else {
                            Audio460632.this.trackInfoTitle = item.title;
                        }
                        // The stream-status text lists, one per line: online or offline, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastText = (Audio460632.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio460632.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline + Audio460632.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))) + newline + Audio460632.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        shoutcastText = (shoutcastText + newline) + Audio460632.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    Audio460632.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always empty here, so those sections stay hidden
                    // in dialog 2.
                    Audio460632.this.trackInfoArtist = "";
                    Audio460632.this.trackInfoAlbum = "";
                    Audio460632.this.trackInfoYear = "";
                    Audio460632.this.trackInfoDescription = item.description;
                    Audio460632.this.trackInfoScrollY = 0;
                    Audio460632.this.showingTrackInfo = true;
                    Audio460632.this.showDialog(2);
                    Audio460632.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Created with the activity, so it posts to the thread that built it, the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Lookup in flight; cleared by showTrackInfo, by cancelling dialog 3 and in onDestroy.
     */
    private TrackInfoTask infoTask;
    /**
     * True while dialog 2 should show; it shortens the playlist load in onCreate and gates the
     * scroll capture on save.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved and restored across recreation.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; saved as GettingTrackInfo so the lookup can resume after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * URL compared by isNewBadHtml to skip repeat lookups of one stream; volatile so a write from
     * another thread is seen at once.
     */
    volatile String lastBadHtml;

    /**
     * Request codes 1 to 3 are the action codes from setRingtoneWithPermission; a grant sets the
     * pending track as sound type 1, 2 or 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the outcome, so a denial is not retried.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
}

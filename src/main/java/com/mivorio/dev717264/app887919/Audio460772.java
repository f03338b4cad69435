/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators in step with the service's local broadcasts. The list is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by Audio460772_PlaylistManager,
 * which hands the result back through a static shared playlist and a broadcast that
 * PlaylistManagerReceiver applies. onStart binds the audio and cache services and registers the
 * receivers, and onStop cancels, unbinds and unregisters them, so the service fields may be null
 * at any point outside that window. When the cache service connects, a CacheSyncTask reconciles
 * each track's cache record with the files on disk and with the player's state. Context-menu and
 * options-menu handlers send per-track actions (system sounds after permission checks, sharing,
 * track info dialogs, cache downloads, pause and stop) to services and dialogs.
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
 * The activity itself is the click, context-menu and item-click listener, which is why refreshList
 * passes this three times when it creates the PlaylistAdapter.
 */
public class Audio460772 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Keys in the activity's own getPreferences store; saveListPosition writes all three, and
     * restoreListPosition reads back the scroll index.
     */
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_SCROLL_INDEX_KEY = "listIndex";
    /**
     * File name given to the playlist manager for every load, save and expand request, so all
     * three work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio460772_playlist.json";
    /**
     * When the cache service connects, it switches to CACHE_FILENAME first and then merges in and
     * deletes CACHE_COOKIE_FILENAME, so records from the second file end up in the first.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_COOKIE_FILENAME = "Audio460772_cache.dat";
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * fixed key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Set only by applyColors when it receives a background color other than -1.
     */
    private int controlsColor;

    // Theme
    int themeResId = -1;

    private PlaylistLoader playlistLoader;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so that rapid mode toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast statusToast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * it survives recreation through onSaveInstanceState.
     */
    private String statusText;

    /**
     * Views are looked up lazily by the setter helpers; onStop nulls titleView and seekBar so they
     * are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Set in onServiceConnected and cleared in onDestroy; the code tests it for null before using
     * it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheBound follows the cache connection's callbacks, and cacheSyncTask is the sync started
     * on connect and cancelled in onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Starting tints only; applyTheme at the end of onCreate replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindPending is set before bindService so that a second onStart before the connection arrives
     * does not bind again; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * All of these are true here; they gate which context-menu entries onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise it removes
     * the item.
     */
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread;
     * showTrackInfo and the track info error path post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the cache service's records for every track in the activity's playlist and
     * returns true when any record changed, so that onPostExecute can redraw the list. The
     * activity field must be set before execute, as cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460772 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist pl = activity.playlist;
            boolean syncStatus = false;

            if ((pl != null) && (activity.cacheService != null)) {
                // Read once per run, so a change to either setting during the loop takes effect
                // only on the next sync.
                boolean cacheOn = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // With the audio service, records are also matched against playback state; the
                // else branch only checks downloaded files.
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty placeholder
                    // instead of null, so isSameAs can still be called on every track.
                    boolean currentListActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentListActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // The loop checks isCancelled on each track so that onStop's cancel(true) ends
                    // a long sync early.
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String itemid = trackItem.uri;
                            boolean currentItemActive = trackItem.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheItem(itemid)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemid);

                                // A record flagged downloaded whose file is gone, or any
                                // downloaded record while caching is off, loses its flag. With
                                // cacheOn false, every downloaded record is cleared.
                                if (cacheItem.downloaded) {
                                    boolean currentlyCached = cacheOn
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!currentlyCached) {
                                        activity.cacheService.setItemDownloaded(itemid, false);
                                        syncStatus = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean currentlyCached = cacheOn
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (currentlyCached) {
                                        activity.cacheService.setItemDownloaded(itemid, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.NONE);
                                    }

                                    syncStatus = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED records are queued again, but only
                                // for downloadable tracks that are not live streams.
                                if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!currentListActive || !currentItemActive) {
                                        activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.STOPPED);
                                        syncStatus = true;
                                    }
                                }
                            }

                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the record as it is.
                            if (currentListActive && currentItemActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.PLAYING);
                                    }

                                    syncStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.PAUSED);
                                    syncStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file presence is checked. The continue
                    // statements skip syncStatus when nothing changed, for example a downloaded
                    // record whose file still exists.
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            String itemid = trackItem.uri;

                            if (activity.cacheService.hasCacheItem(itemid)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemid);

                                if (cacheItem.downloaded) {
                                    boolean currentlyCached = cacheOn
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!currentlyCached) {
                                        activity.cacheService.setItemDownloaded(itemid, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean currentlyCached = cacheOn
                                            && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (currentlyCached) {
                                        activity.cacheService.setItemDownloaded(itemid, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records that are neither flagged downloaded nor in
                                    // DOWNLOADED state are left alone and do not count as changes.
                                    continue;
                                }

                                syncStatus = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            return syncStatus;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // No redraw after cancellation; otherwise the Boolean from doInBackground decides
            // whether the adapter is notified.
            if (!isCancelled()) {
                if (((Boolean) result) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu has not been
     * created yet, startProgressWhenReady makes onCreateOptionsMenu call this again; the flag is
     * also saved in the instance state.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet, so start once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Always clears the deferred flag, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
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
     * Receives the audio service's local broadcasts and returns early unless this activity's
     * playlist is the one the service holds, so playback of another list never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                // Update player state and track info
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // stateName must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on null or on an unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState) {
                    // Preparing already shows the pause button and resets the position to 0:00, so
                    // the controls react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a broadcast arriving after a restart looks the
                        // view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // If there is no title, remove the status
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also posts progressRunnable, which restarts the
                        // once-a-second position updates.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // The blink timer flashes the current-time label while paused;
                        // stopBlinking in the other states makes it visible again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show play state, so the whole list is redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text is replaced by no_track. A non-empty one is blanked
                // when the service is stopped and the title shows something other than no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // If there is no title, remove the status
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Display the error message
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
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
     * Applies results from Audio460772_PlaylistManager: a loaded or expanded list replaces the
     * current one, a failed load falls back to expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying = false;
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new list. A service with no list also counts.
                wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes come from preferences, so the new list keeps the user's current
                // shuffle and repeat settings instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460772_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before refreshList so the current track index is carried
                    // into the new list before the adapter rebinds to it.
                    applyPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // Save any changes
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restores the paused blinking that updatePlaybackUi does not start.
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // "Expanding" because we couldn't load
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is complete
                wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460772_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Save is complete
            } else if ("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect here.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Rebuilds the player controls from the service. With an active list it enables seeking, sets
     * the maximum to the duration and fills the position and time labels; otherwise it resets
     * everything to 0:00 and no_track. The seek bar is looked up again on every call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlaylistActive()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is overwritten only when no title exists yet or it shows no_track, so
                // an error message set by the receiver stays on screen.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                String timeString;

                // -1 from getCurrentPosition means no position is known and is shown as 0:00;
                // getDuration uses the same -1 convention below.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTimeText(timeString);

                int totalDuration = audioService.getDuration();
                timeString = (totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00";
                setTotalTimeText(timeString);

                // Starts the progress loop; progressRunnable then reposts itself every 1000 ms
                // while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seeks only on user drags and only when this list is the active one; the label
            // follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) { }
            });

            boolean currentlyPlaying = audioService.isPlaying();
            updatePlayButtons(currentlyPlaying);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, giving a flashing
     * time display while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Forces the label visible so that stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The pause button shows only when playing and this list is active; in every case exactly one
     * of the two buttons is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();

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
     * Pushes the mode to the service, the playlist, the icon and the shared preferences, committed
     * synchronously so getRepeatMode reads it at once. A null or empty status shows no toast,
     * which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Builds a listening_to sentence. For title "Song", no album, artist "Band" and year "1999"
     * the title part becomes "Song (Band, 1999)"; remote items append their uri after a space.
     * Without a title the uri alone is used, and a null item gives an empty title part.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasInfo = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasInfo) {
                    title += " (";

                    if (!hasAlbum) {
                        if (hasArtist) {
                            title += artist;
                            if (hasInfo) {
                                title += (", " + year);
                            }
                        } else if (hasInfo) {
                            title += year;
                        }
                    } else {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                            if (hasInfo) {
                                title += (", " + year);
                            }
                        } else if (hasInfo) {
                            title += (", " + year);
                        }
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Refreshes the seek bar and time label, then reposts itself after 1000 ms while the service
     * is playing; the loop ends once playback stops or the service is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * playlistExpandable marks a list the manager must load or expand, and needRefreshAction keeps
     * the refresh menu item. Both survive recreation through the instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Intent extra giving a track index to start automatically; autoPlayTrack stays -1 when there
     * is none.
     */
    private static final String START_PLAYBACK_TRACK_NUM = "AutoPlayTrack";
    private int autoPlayTrack = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SHOW_TRACK_GETTING_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * onCreate sets it false; refreshList and onServiceConnected clear it after they use it.
     */
    private boolean playFirstTrack;

    /**
     * On connect, stores the service, redraws the controls, and then makes the activity and the
     * service share one playlist before running any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the reference it holds can come back null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service already holds this list with tracks, the activity adopts the
            // service's instance so both work on one object; if the service holds nothing, it
            // receives ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Service has no list, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The intent's autoplay track wins over playFirstTrack. Both are cleared so a
                // later reconnect does not start playback again. Like refreshList, this path plays
                // only while the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The order matters: switch to the main cache file, merge in the second file, and only then
     * start the sync task, so the sync sees the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_COOKIE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460772.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * statusText is recorded even when the title view cannot be found, so later comparisons and
     * saved state still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The list travels through the manager's static shared slot, not the intent; the slot is set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.action.SAVE", null, this, Audio460772_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio460772_PlaylistManager.setSharedPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * maxAgeMillis goes to the manager as a limit on the stored list's age; callers pass 86400000
     * (one day) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.action.LOAD", null, this, Audio460772_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadPlaylistIntent);
    }

    /**
     * Clears the task and the pending item first, so cancelling the progress dialog no longer
     * cancels anything. Then, through the handler, it fills the track info fields and shows the
     * dialog. With a song title the dialog title is the item title, a blank line, then the song
     * title.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_GETTING_DIALOG);

                    String description = "";
                    if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;

                        // A nonzero status selects the online text; the listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        description = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        description += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        description += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        description += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = description;
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * true only for a non-null string that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * State of the track info dialog; onSaveInstanceState stores these and onCreate reads them
     * back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    /**
     * Ids for showDialog: the finished info dialog and the progress dialog shown while info is
     * fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GETTING_DIALOG = 3;

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
     * drawable with the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon == null) {
            return;
        }

        int iconColor;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = inactiveColor;
                break;
            case SHUFFLE:
                iconColor = activeColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the
     * per-activity store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Missing entries default to SEQUENTIAL, and valueOf throws on a stored name that is not a
     * constant. The result is null only when no preferences object is returned, which is the only
     * case where getShuffleMode falls back further.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleMode = prefs.getString(PLAYLIST_MODE_KEY, defaultValue);
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return result;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatMode = prefs.getString(REPEAT_MODE_KEY, defaultValue);
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return result;
    }

    /**
     * Reshuffles our list when turning shuffle on. The service's list gets the mode too but is
     * reshuffled only when hasSameOrder reports false against our list. The mode is then saved and
     * the icon and optional toast updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }

        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean activeListIsPlaylist = (playlist != null) && audioServiceList.hasSameOrder(playlist);
                if (!activeListIsPlaylist) {
                    audioServiceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                ed.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon == null) {
            return;
        }

        int iconColor;

        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = activeColor;
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iconColor = activeColor;
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then restores the
     * scroll position. If autoPlayTrack is 2 and the service is stopped, track 2 plays; if the
     * service is paused on this same list, nothing plays, but autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter audioItemAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460772);
            recyclerView.setAdapter(audioItemAdapter);
        } else {
            PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioItemAdapter != null) {
                audioItemAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener))
                .create()
                .show();
    }

    /**
     * Sets the index on the list, then reads the entry through the adapter, so recyclerView and
     * its adapter must exist. The service gets the list and a play intent carrying the index.
     * titleView is nulled so it is looked up again, and the service is bound if it is not bound
     * yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem entry = null;

        if (playListAdapter != null) {
            entry = (AudioItem) playListAdapter.getItem(index);
        }

        if ((entry != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(audioIntent);

            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones, telephony; each failure shows its own toast. Only then does SetRingtoneService
     * receive the item, the playlist folder and the type.
     */
    private void setSystemSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem sound = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    sound = playlist.getItem(position);
                }

                if (sound != null) {
                    if (sound.type.isLiveStream()) {
                        String typeString = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", sound);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setSystemSound; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelResId);
    }

    /**
     * The core test used by the receivers and controls: a bound service holding the same playlist
     * as this activity.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores an empty playlist carrying this list's name, modes and owner class in the shared
     * slot, then asks the manager to fill it from the four resource arrays and save it. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, which stop the animation started here.
     */
    private void expandPlaylist() {
        // Ask the service to expand the playlist
        Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460772_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460772/playlist_195";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlistStub = expander.build();
        Audio460772_PlaylistManager.setSharedPlaylist(playlistStub);

        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460772_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460772_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460772_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460772_track_types);

        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when none
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt(LIST_SCROLL_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * NO_POSITION, returned when no row is fully visible, is stored as 0. The playlist's player
     * state and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastScrollPos == RecyclerView.NO_POSITION) {
                lastScrollPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_SCROLL_INDEX_KEY, lastScrollPos);

                    if (playlist != null) {
                        ed.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }


    /**
     * Preferences come first; the playlist, the service and finally OFF are used only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return  result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShuffleMode();

        if (result == null) {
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

    /**
     * Copies the service's playback position into a new version of the list the service is
     * playing. If the service's list neither matches ours nor is the same playlist as newList,
     * nothing changes. Example: old index 3 holds a different item than the service's current one,
     * so newList is searched by item, then by uri; an index that is not valid there is ignored.
     */
    private void applyPlaylist(Playlist newList) {
        if ((audioService == null) || (newList == null)) {
            return;
        }

        Playlist oldList = audioService.getPlaylist();

        if (oldList != null) {
            Playlist.prepare();
            if (!oldList.matches(playlist)) {
                if (!oldList.isSamePlaylist(newList)) {
                    return;
                }

                // Keep the track that is currently playing selected in the new list
                int newPosition = oldList.getCurrentIndex();
                if ((newPosition == -1) || !AudioItem.areSame(oldList.getItem(newPosition), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        newPosition = newList.indexOf(currentTrack);
                        if (newPosition == -1) {
                            newPosition = newList.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        newPosition = -1;
                    }
                }

                if (newList.isValidIndex(newPosition)) {
                    newList.setCurrentIndex(newPosition);
                }
            }

            // The new list takes the service's live playback state before it is handed over.
            newList.playerState = audioService.getState();
        }

        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Empty or null text is ignored; the shared toast is created once and reused.
     */
    private void showToast(String status) {
        if ((status != null) && (status.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio460772.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no background color was supplied; the primary color goes to applyTheme either way,
     * where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(primaryColor);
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio460772_activity_title);
    }

    /**
     * Asks the shared static gate, so the answer can depend on state kept across instances.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions are ignored; any other position is passed to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio460772_activity_title);
    }

    /**
     * With -1, the active color is the toolbar theme's text color, or stays as before when no
     * toolbar theme exists. The inactive color is a secondary shade of the active one when a
     * toolbar theme exists, else equal to it. Playback controls and time labels take the active
     * tint; the shuffle and repeat indicators start with the inactive tint until updateModeIcons
     * sets them.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView status = (TextView) findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(activeColor);
        }
        status = (TextView) findViewById(R.id.time_current);
        if (status != null) {
            status.setTextColor(activeColor);
        }
        control = (ImageView) findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        status = (TextView) findViewById(R.id.time_total);
        if (status != null) {
            status.setTextColor(activeColor);
        }
    }

    /**
     * Binds both services and registers three local receivers, each only once. The final
     * updatePlaybackUi usually runs before the service connects, so it shows the idle state until
     * onServiceConnected redraws.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one flag, and onStop unbinds both under the same flag.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent audioIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process arrive.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460772.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views, so
     * onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460772_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so restoreListPosition sees the latest
        // scroll.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable lists, a list left in EXPANDED status is expanded again and a SAVED one is
     * reloaded if it is at most 86400000 ms (one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio460772_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * After the write-settings screen, a granted permission moves the pending action on to the
     * storage permission step; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The info dialog's scroll offset is saved only while that dialog is showing and its view
     * exists; the other dialog fields are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable(SHOW_TRACK_GETTING_INFO_KEY, trackInfoItem);
        }

        state.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        state.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                state.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_STATE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        state.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a refresh animation
     * deferred by startRefreshAnimation starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entry matching the current modes: any shuffle mode other than SEQUENTIAL
     * checks on, and repeat falls back to off for modes other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
            if (playlistModeMenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedMenuItem = playlistModeMenu.findItem(selectedItem);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItem = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedMenuItem = repeatModeMenu.findItem(selectedItem);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a pending info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The request code is the pending type passed to requestPermissions: 1 ringtone, 2
     * notification, 3 alarm. The pending action is cleared afterwards for every request code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    // Track that we are processing
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Types 1, 2 and 3 stand for ringtone, notification and alarm, matching the context-menu group
     * ids. Without the storage permission it asks, showing a rationale first when Android requests
     * one; with the permission it sets the sound at once. Both dialog exits that do not request
     * the permission clear the pending action.
     */
    private void requestStoragePermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio460772.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
        } else {
            // Permission already granted
            switch (type) {
                case 1:
                    setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package;
     * onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The item id is the track index, as added by onCreateItemContextMenu, and the group id
     * selects the action. Ids of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings on API 23 and later,
            // then the storage permission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;

            // Shares the item's description as plain text; the app name fallback applies only when
            // the description is empty.
            case 4:
                if (shareMenuEnabled) {
                    String shareText = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = AppTheme.getAppName(this, themeResId);
                                shareText = getString(R.string.listening_to, shareText);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // showDialog leads to onPrepareDialog, which starts the fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);
                    if (playItem != null) {
                        trackInfoItem = playItem;
                        showDialog(TRACK_INFO_GETTING_DIALOG);
                    }
                }
                break;

            // Downloads the track and plays it afterwards: a PendingIntent for the service's play
            // action, carrying the index, playlist id and a load intent, goes to the cache
            // service, or to a DOWNLOAD start request when the cache service is not bound.
            // Distinct request codes from IdGenerator keep the two PendingIntents from being
            // merged.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);

                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        int cmdId = IdGenerator.next();

                        Playlist dlPlaylist = playlist;

                        String dlTitle = playItem.title;
                        Intent dlIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                        dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (dlPlaylist != null) {
                            dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", dlPlaylist.id);
                        }
                        dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460772_PlaylistManager.getPrefix());

                        if ((dlTitle != null) && !dlTitle.isEmpty()) {
                            dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", dlTitle);
                        }

                        Intent loadIntent = Audio460772_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent cmdIntent = PendingIntent.getService(this, cmdId, dlIntent, 0);

                        if (cmdIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true, cmdIntent);
                            } else {
                                Intent menuCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                menuCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);
                                menuCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                menuCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", cmdIntent);
                                startService(menuCacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio460772_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, directly or through a start request when the
            // cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);

                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        Intent menuCacheIntent = null;

                        if (cacheService == null) {
                            menuCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            menuCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);
                            menuCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        } else {
                            cacheService.queueDownload(playItem.uri);
                        }

                        if (menuCacheIntent != null) {
                            startService(menuCacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise the selection does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem playItem = playlist.getItem(itemId);

                    if (playItem != null) {
                        cacheService.cancelDownload(playItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio460772_activity_title);
                break;

            // Pause and stop act only when the selected row is the current track of the list the
            // service is playing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Sets the cached size of the track to 0 and, for the playing track, also seeks back
            // to the start; the list is redrawn when either happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    boolean deleted = false;

                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly or through a DELETE start request when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);

                    if (playItem != null) {
                        Intent menuCacheIntent = null;

                        if (cacheService == null) {
                            menuCacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            menuCacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", playItem.uri);
                        } else {
                            cacheService.deleteCache(playItem.uri);
                        }

                        if (menuCacheIntent != null) {
                            startService(menuCacheIntent);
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
     * Repeat entries count as handled only when a playlist exists; unhandled items, including the
     * shuffle entries, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio460772.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio460772_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // While the service is prepared, shares its now-playing text plus the uri of a remote
            // item; otherwise the playlist's current item; the app name fallback is used when both
            // give nothing.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    shareText = describeItem(shareItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460772.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private static final String TRACK_INFO_TITLE_STATE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * Inflates the controls, wires the listeners and the list, restores saved dialog and status
     * state, then either waits for the busy playlist manager, requests a load of an expandable
     * list, or builds the list from resources at once. The theme is applied last, after the
     * controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460772_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
        // inflated view keeps its own id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // The layout must contain the RecyclerView; later code calls getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppTheme.getThemeId(this);
        }

        // Set when track info was shown or being fetched before the restart
        boolean trackInfoPending;
        // A pending fetch (trackInfoItem saved) counts as pending track info even when the dialog
        // was not showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SHOW_TRACK_GETTING_INFO_KEY);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so recreation does not trigger autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(START_PLAYBACK_TRACK_NUM, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // While the manager is busy no new request is made; the expandable flag is computed only
        // on a fresh start and otherwise comes from the saved state.
        if (Audio460772_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460772_track_types, R.array.Audio460772_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio460772_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460772_track_types, R.array.Audio460772_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead of the one-day limit when track info was showing or pending
                // before the restart.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                requestPlaylistLoad(maxAge);
            } else {
                // A list that is not expandable is built directly from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460772/playlist_195";

                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio460772_track_files, R.array.Audio460772_track_titles, R.array.Audio460772_track_descriptions, R.array.Audio460772_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Audio460772.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving its
     * scroll. Closing the dialog either way clears showingTrackInfo; cancelling the progress
     * dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_GETTING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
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
        // Each section (artist, album, year, stream metadata, description) with its heading and
        // divider is shown only when its text is non-empty.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    // The scroll offset is restored in a posted runnable so it applies after the
                    // dialog's layout pass.
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == TRACK_INFO_GETTING_DIALOG) {
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (isNewHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(infoItem, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = infoItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(infoItem, metadata);
                    }
                };
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio460772/playlist_195";
                        // With folder "Audio460772/playlist_195" and uri "a.mp3" the asset path is
                        // "Audio460772/playlist_195/a.mp3"; a null or empty folder leaves the uri
                        // alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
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
                                    showTrackInfo(infoItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_GETTING_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Play sends the list's current index (0 without a list) to the service. Prev and next go
     * through the service when this list is active; otherwise they only move the local index and
     * redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playIndex);
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getString(R.string.Audio460772_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio460772.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio460772.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Group ids here match the cases in onContextItemSelected, and the item id is the track index.
     * The ringtone entry also requires telephony, and the info entry appears only for a non-null
     * item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
}

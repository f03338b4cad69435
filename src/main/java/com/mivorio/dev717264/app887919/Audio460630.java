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

public class Audio460630 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
     * whether ads may be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Set by applyColors only when a real header color arrives, and used as the background of the
     * music control bar.
     */
    private int accentColor;
    /**
     * Last text given to setTrackTitle, kept even while the title view is not found; several
     * places compare it with the no_track string to decide whether to overwrite the title, and it
     * is saved as "StatusText".
     */
    private String trackTitleText;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistCacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area; captured in onSaveInstanceState, reset to 0
     * for each new track in showTrackInfo, and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below feed dialog 2; onPrepareDialog hides a section's heading,
     * divider and text whenever its string is null or empty, and all of them survive recreation
     * through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3; non-null means a fetch is
     * requested, and it is saved as a parcelable so a recreated activity can request it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info task for pendingTrackItem; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose query returned no usable metadata; isNewHtml compares
     * against it so that stream is not queried again, and it is saved under "LastBad7Html".
     * Volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried through recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * True when the resource tracks need expanding through the playlist manager; onRestart and
     * onStop only reload or save the playlist in that case.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both playlist and service are ready; onCreate sets it
     * false, and the service connection and updateTrackList clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Theme id read from AppTheme in onCreate; passed to AppTheme.getAppName to build the fallback
     * share text.
     */
    int artworkStyle = -1;

    /**
     * Ringtone request waiting on permission dialogs: type 1, 2 or 3 and the track position, with
     * -1 meaning nothing pending. Types 1, 2 and 3 are turned into setAsRingtone types 1, 2 and 4.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills dialog 2
     * only when it is set, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingInfoLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Both start as the same translucent white; applyThemeColors replaces them with the header
     * text color and its secondary shade.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound when the
     * connection arrives; onStop unbinds both connections if either is set, so a bind still in
     * progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches; they decide which context menu entries are added and whether the chosen
     * ones act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInContextMenu = true;
    private boolean shareInMenu = true;

    /**
     * Visibility that the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean textBlinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on its looper; showTrackInfo uses it to
     * touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track position taken from the launch intent's "AutoPlayTrack" extra on a fresh start, -1 for
     * none; it is acted on and reset to -1 once playlist and service are both available.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles this activity's playlist with the one
     * the service holds and then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the later null checks on audioService
            // guard against its get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar, times and title
            // reflect whatever the service is already playing.
            refreshPlaybackState();

            // The service may already be paused on this playlist when the activity returns, so the
            // blinking time display is resumed here instead of waiting for a state broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // If this is the same playlist, use the service's copy. If the service has
                // no playlist, hand it ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means current index and playback state
                        // are shared by both sides from now on; the adapter is repointed to it so
                        // rows show the service's position.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds nothing yet, so it is given this playlist with auto-play
                    // off, leaving playback idle until the user asks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so playback already running on this playlist is not interrupted.
                // Example: autoPlayTrack 3 with the service paused on this same playlist plays
                // nothing, but autoPlayTrack is still reset to -1.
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
            // Indicators read the saved preference first, so they show the stored modes even if
            // the service's playlist carries others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache file, merges the
     * per-activity cache file into it and starts a background sync of cache records against this
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is switched to first, then entries from the activity's own
            // cache file are merged in and that file deleted.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460630_cache.dat");
            // Kept in cacheTask so onStop can cancel it; the task reads this activity's fields
            // directly through its activity reference.
            cacheTask = new PlaylistCacheSyncTask();
            cacheTask.activity = Audio460630.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingInfoLoader = null;
        }
    };

    /**
     * Drives the blinking of the current time while playback is paused; started on pause
     * broadcasts and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggles the current time view on and off while playback is paused.
            if (currentTimeView != null) {
                // Visibility is applied before the flag flips, so the view alternates between
                // visible and invisible on each tick.
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and current time; it reposts itself
     * only while isPlaying is true, so polling ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress;

            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the seek bar is given -1 and
                    // the time reads 0:00.
                    progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the player's state; it returns a Boolean telling onPostExecute whether any record
     * changed and the list needs redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio460630 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once before the loop; with caching disabled no downloaded
                // file counts as present, so every downloaded mark is cleared.
                boolean cacheOnDownload = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentTrack is AudioItem.empty(),
                    // which is what each item's isSameAs check is compared against.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before every item so that cancel(true) from onStop ends the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String remoteUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasCacheItem(remoteUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(remoteUri);
                                // Keeps the downloaded flag only if caching is on, the record
                                // names a non-empty file and that file exists under the cache
                                // service's path; example: a record whose file was deleted from
                                // disk has the flag cleared and the row is redrawn.
                                if (cacheItem.downloaded) {
                                    // Clear the cached flag if the local file is gone.
                                    boolean restored = cacheOnDownload &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!restored) {
                                        activity.audioCacheService.setItemDownloaded(remoteUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If this file is supposed to have been downloaded and it's
                                    // not found on disk, reset its state.
                                    boolean restored = cacheOnDownload &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (restored) {
                                        activity.audioCacheService.setItemDownloaded(remoteUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading here,
                                // except live streams and items that are not downloadable.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Queued remote file: start downloading it.
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs even for items without a cache record, so the current track
                            // always carries the live state: STREAMING or PLAYING while playing,
                            // PAUSED while paused, untouched when stopped.
                            if (currentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(remoteUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String remoteUri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(remoteUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(remoteUri);
                                if (cacheItem.downloaded) {
                                    // Clear the cached flag if the local file is gone.
                                    boolean restored = cacheOnDownload &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!restored) {
                                        activity.audioCacheService.setItemDownloaded(remoteUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If this file is supposed to have been downloaded and it's
                                    // not found on disk, reset its state.
                                    boolean restored = cacheOnDownload &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (restored) {
                                        activity.audioCacheService.setItemDownloaded(remoteUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; the redraw is skipped after cancellation or
            // when nothing changed.
            if (!isCancelled() && ((Boolean) result) && (activity.recyclerView != null)) {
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

    /**
     * Reacts to playback broadcasts from AudioService, but only while the service plays this
     * activity's playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, unless it already shows the no_track
                        // text.
                        if ((trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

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

                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }
                // Redrawn on every state change so rows can show the current track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in milliseconds, matching what TimeFormatter.format receives
                    // elsewhere; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is replaced by an empty
                // title when the player is stopped and the title does not already read no_track,
                // so a stopped player shows no stale track name.
                if (!((text != null) && (text.length() != 0))) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors from the player take the place of the track title.
                String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Handles results of the playlist manager service: a loaded or expanded playlist replaces the
     * current one, a failed load triggers expansion, and expansion errors end the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or holds the one being replaced, so it should also receive the new one.
                boolean servicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes, read preference first, are copied onto the new playlist so
                // loading it does not reset shuffle or repeat.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio460630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Consumes the playlist the manager published through its static current
                    // playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, without a save here because expandPlaylist
                // already asks the manager to save after expanding.
                boolean servicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio460630_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager published no playlist, so the refresh animation
                // always ends.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name the enum lacks.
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

    /**
     * Gives newPlaylist to the player while keeping the player's current track selected in it. It
     * returns early, leaving the player untouched, when the player's playlist neither matches
     * this.playlist nor is the same playlist as newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Same playlist: keep the service's current track selected in the new one.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An invalid index such as -1 leaves the new playlist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the player's state, such as Playing or Paused, onto the new playlist
                // before handing it over.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 is set with each playlist handed to the player, as at every other
            // setPlaylist call.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshInProgress so onCreateOptionsMenu can start it after inflating the menu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears refreshInProgress, so a menu created later does not start an animation for a
     * refresh that has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Syncs the seek bar, times, title and play and pause buttons with the player. The seek bar is
     * looked up again on every call because onStop drops it; without it nothing at all is updated.
     */
    private void refreshPlaybackState() {
        int progress;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the player holds this playlist; otherwise the
            // whole control bar is reset in the else branch.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the track duration, so the progress values below
                    // use the same milliseconds unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The player's now-playing text is only applied when there is no title view,
                    // no title text, or the title still reads no_track, so a more specific title
                    // already shown is kept.
                    if ((trackTitleView == null) || (trackTitleText == null) || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormatter.format(progress));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second polling loop only when actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    progress = 0;
                    seekBar.setProgress(progress);
                }
                // A new listener is installed on every refresh; dragging seeks the player only
                // while it holds this playlist, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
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
                updatePlayButtons(audioService.isPlaying());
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
    }

    /**
     * Publishes the playlist through the manager's setCurrentPlaylist before starting the SAVE
     * intent, which names the playlist file the manager writes.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.SAVE", null, this, Audio460630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460630_playlist.json");
        Audio460630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping the timer can leave the view hidden mid-blink, so it is made visible again.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds share text for a track, wrapped in the listening_to string. With a title: extras in
     * parentheses, for example title "Song", artist "Ann", year "1999" and no album give "Song
     * (Ann, 1999)", followed by a space and the URI for remote items. Without a title only the URI
     * is used.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder tempStr = new StringBuilder(title);
                    tempStr.append(" (");
                    if (hasArtist) {
                        tempStr.append(artist);
                        if (hasAlbum) {
                            tempStr.append(", ").append(album);
                        }
                        if (hasYear) {
                            tempStr.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        tempStr.append(album);
                        if (hasYear) {
                            tempStr.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        tempStr.append(year);
                    }
                    tempStr.append(")");
                    text = tempStr.toString();
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the argument as its
     * maximum age in milliseconds; onCreate and onRestart pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long subnormal_exponent) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.LOAD", null, this, Audio460630_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460630_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", subnormal_exponent);
        startService(intent);
    }

    /**
     * Called from task listeners with the fetched metadata. Pending state is cleared at once, and
     * the dialog work is posted to the activity's handler so removing progress dialog 3 and
     * showing info dialog 2 happen on the activity's looper.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String extra = "";
                    final String br = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference to mean no data; either way
                    // the dialog still opens with at least the item title.
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        boolean hasInfo = info.getSongTitle().length() > 0;
                        // Example: item title "Radio X" with stream song "Tune" gives "Radio X", a
                        // blank line, then "Tune"; the status lines go to the stream section.
                        trackInfoTitle = hasInfo ? (item.title + br + br + info.getSongTitle()) : item.title;
                        extra = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so sections left over from a previous
                    // track stay hidden.
                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the player's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's playlist is shuffled only when there is no local playlist or when
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on the very
                // next read.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolors the current drawable with activeColor; any other mode resets the plain
     * shuffle drawable and tints it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the player and the local playlist, refreshes the indicator and
     * stores the mode under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updatePlayButtons(boolean playMode) {
        // Forced to false unless the player holds this playlist, so another playlist's playback
        // never shows the pause button here. Exactly one of play and pause is visible afterwards
        // when both buttons exist.
        playMode = playMode && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI recorded in lastBadHtml, so that stream is not queried again.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Last step of the ringtone permission chain. Without storage permission it either explains
     * first through a dialog or requests directly, using the ringtone type (1 to 3) as the request
     * code that onRequestPermissionsResult switches on. With permission it sets the sound at once:
     * type 1 as 1, type 2 as 2, type 3 as 4.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, not the parameter, because the dialog answer
                                // comes later; a cancel or negative answer clears the pending
                                // request instead.
                                ActivityCompat.requestPermissions(Audio460630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // We can't set anything if we can't write to storage.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showMessageDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(index, 1);
                    break;

                case 2:
                    setAsRingtone(index, 2);
                    break;

                case 3:
                    setAsRingtone(index, 4);
                    break;

                default:
                    break;
            }
            // The request has been carried out, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * First step of the ringtone chain when the app may not write system settings: the request is
     * remembered and a dialog offers the system screen for granting that permission.
     */
    private void requestSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = index;
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the write-settings screen for this package; request code 50 is
                            // matched in onActivityResult, which then continues with
                            // requestStoragePermission.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            Audio460630.this.startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            };
            showMessageDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
        }
    }

    /**
     * Computes the control tints and applies them. headerColor -1 means take the toolbar theme's
     * text color, and activeColor keeps its old value if there is no toolbar theme. inactiveColor
     * is the theme's secondary shade of activeColor, or equals activeColor without a theme.
     */
    private void applyThemeColors(int headerColor) {
        if (headerColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                headerColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = headerColor;
            }
        } else {
            activeColor = headerColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        {
            ImageView playPause = (ImageView) findViewById(R.id.play);
            if (playPause != null) {
                playPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            playPause = (ImageView) findViewById(R.id.pause);
            if (playPause != null) {
                playPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView trackTitle = (TextView) findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(activeColor);
            }
            TextView currentTime = (TextView) findViewById(R.id.time_current);
            if (currentTime != null) {
                currentTime.setTextColor(activeColor);
            }

            ImageView prev = (ImageView) findViewById(R.id.prev);
            if (prev != null) {
                prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView next = (ImageView) findViewById(R.id.next);
            if (next != null) {
                next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
            if (indicatorShuffle != null) {
                // The shuffle and repeat indicators start with the inactive tint; their update
                // methods recolor them for the active modes.
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
            if (indicatorRepeat != null) {
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            TextView totalTime = (TextView) findViewById(R.id.time_total);
            if (totalTime != null) {
                totalTime.setTextColor(activeColor);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and for type 1 a phone on the device; only then does SetRingtoneService get the
     * item, the playlist folder and the type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int which, int ringtoneType) {
        if (Audio460630.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName accepts only 1, 2 and 4, and throws for any other
                        // value.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && (ringtoneType == 1)) {
                        // A ringtone can't be set on a device without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; while it is missing the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the text survives in trackTitleText and in saved state
        // even when the view is missing.
        trackTitleText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Handles the control bar: play, pause and stop go to the player as intents, previous and next
     * move either the player or, when it holds another playlist, only the local selection, and the
     * indicators cycle shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the player, so pressing play always
                    // switches the player to it, starting at the current index or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventTag();
                    getString(R.string.Audio460630_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved preference.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each new mode.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item ids carry the track position and group ids the action, matching how
     * onCreateItemContextMenu adds entries. An item id of -1 and any unknown group go to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs write-settings first and storage next; with
                        // write-settings granted it goes straight to the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemID);
                        } else {
                            requestSettingsPermission(1, itemID);
                        }
                    }
                    break;

                case 2:
                    // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemID);
                        } else {
                            requestSettingsPermission(2, itemID);
                        }
                    }
                    break;

                case 3:
                    // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemID);
                        } else {
                            requestSettingsPermission(3, itemID);
                        }
                    }
                    break;

                case 4:
                    // Share
                {
                    Intent shareIntent = null;
                    if (shareInContextMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemID);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                // Only when the formatted text is empty does the app name take the
                                // track's place.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppTheme.getAppName(Audio460630.this, artworkStyle));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(Audio460630.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio460630.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6:
                    // Track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            // Only the item is recorded here; preparing progress dialog 3 starts
                            // the matching info task.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11:
                    // Download to the cache, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download-then-play: a play intent for this track is wrapped in a
                            // PendingIntent and handed to the cache service, so playback starts
                            // after the download. Distinct request codes from IdGenerator keep
                            // this PendingIntent and the nested load PendingIntent from being
                            // merged with other matching ones.
                            int code = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemID);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460630_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio460630_PlaylistManager.createLoadIntent(this, "Audio460630_playlist.json");
                            // The player also gets a PendingIntent that reloads this activity's
                            // playlist file, since it may run when this activity is gone.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(dlIntent);
                                }
                                getEventTag();
                                getString(R.string.Audio460630_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Caching without playback; live streams and items that cannot be
                                // downloaded are ignored.
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling works only through a bound cache service; without one the choice
                    // does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play here or cache and play here
                    playTrack(itemID);
                    getEventTag();
                    getString(R.string.Audio460630_activity_title);
                    break;

                case 16:
                    // Pause playback
                    if (audioService != null) {
                        // Pause applies only when this row is the current item of the player's
                        // playlist; other rows are ignored.
                        boolean currentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                        if (currentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop playback
                {
                    if (audioService != null) {
                        boolean currentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                        if (currentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18:
                    // Reset playback position
                {
                    // Rewinds a track: the current one is seeked to 0 in the player as well, and
                    // in either case a bound cache service has the item's size reset to 0, after
                    // which the list is redrawn.
                    boolean refresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                        if (currentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemID), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemID), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog built around trackInfoView, 3 an
     * indeterminate progress dialog shown while track info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag keeps onPrepareDialog from refilling dialog 2
                                // and onSaveInstanceState from asking for it again after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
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
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling ends the running task and removes the dialog, so the next
                        // request creates it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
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

    /**
     * Inflates the options menu, keeping or removing the share and refresh entries according to
     * the flags, and starts a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem must be set before startRefreshAnimation runs, or it would only
            // record the request again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu; items not marked handled, the two shuffle entries included, are
     * also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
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

            case R.id.refresh:
                // Save the list position, then expand the playlist again.
                saveListState();
                expandPlaylist();
                getEventTag();
                getString(R.string.Audio460630_activity_title);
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

            case R.id.share:
                // Show share UI
            {
                String shareText = "";
                // Share text comes from the player's now-playing text plus the URI of a remote
                // item when the player is prepared; otherwise from the local current track, and as
                // a last resort from the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(Audio460630.this, artworkStyle));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding empty ones; for dialog
     * 3 it starts the background task that fetches info for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && showingTrackInfo && (trackInfoView != null)) {
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
            }
            {
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
            }
            {
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
            }
            {
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
            }
            {
                View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sc = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (scHeader != null) {
                        scHeader.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (sc != null) {
                        sc.setText(trackInfoShoutcast);
                        sc.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeader != null) {
                        scHeader.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (sc != null) {
                        sc.setVisibility(View.GONE);
                    }
                }
            }
            {
                View descHeader = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        // Need to restore scroll position once view is ready.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out the new
                            // text; scrolling earlier would not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get a StreamInfoTask unless their URI is the last one that failed,
            // which gets the dialog at once with no stream data; assets are read with
            // AssetInfoTask and every other item with RemoteInfoTask.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // Remember streams without usable status data so they aren't queried again.
                                if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                                    lastBadHtml = pendingItem.uri;
                                }
                                showTrackInfo(pendingItem, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(metadataListener);
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(pendingItem, metadata);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        pendingTask = task;
                        try {
                            String fileName = pendingItem.uri;
                            // Example: folder "music" and URI "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves just "a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio460630/playlist_72";
                            String path = (((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName);
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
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
                        RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                        pendingTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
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
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int itemID = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL changes the choice; every other mode checks shuffle_mode_on.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemID = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleModeSubmenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                int itemID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatModeSubmenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission; on a grant the pending track is set
     * as type 1, 2 or 4 respectively. Pending state is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status leads to a new expansion, a
        // SAVED status to a load of a file at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio460630_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 returns from the write-settings screen; with the permission now present the
     * remembered request moves on to the storage step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a track's context menu with the item's position as every entry's id and the action as
     * its group id; positions outside the playlist get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventTag();
        getString(R.string.Audio460630_activity_title);
    }

    /**
     * Selects the track locally, hands the playlist to the player and starts it with a play intent
     * for that position. Nothing is sent when the adapter has no item there or no player is bound.
     * If the player is not bound yet, the same intent is used to bind, and the connection callback
     * refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlaybackState();
            } else {
                serviceBinding = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventTag() {
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device still counts as having a phone.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A header color of -1 leaves the control bar background alone; the text color always goes
     * through applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void applyColors(int headerColor, int headerTextColor) {
        if (headerColor != -1) {
            accentColor = headerColor;
            LinearLayout segment = (LinearLayout) findViewById(R.id.music_controls);
            if (segment != null) {
                segment.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(headerTextColor);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Named preferences shared by name, holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins: readSavedRepeatMode falls back to OFF when nothing is
        // stored, so the playlist and player fallbacks apply only if preferences are unavailable.
        Playlist.RepeatMode modeToReturn = readSavedRepeatMode();
        if (modeToReturn == null) {
            if (playlist != null) {
                modeToReturn = playlist.repeatMode;
            } else if (audioService != null) {
                modeToReturn = audioService.getRepeatMode();
            } else {
                modeToReturn = Playlist.RepeatMode.OFF;
            }
        }
        return modeToReturn;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored preference first, defaulting to SEQUENTIAL, then
        // the playlist, then the player.
        Playlist.ShuffleMode modeToReturn = readSavedShuffleMode();
        if (modeToReturn == null) {
            if (playlist != null) {
                modeToReturn = playlist.shuffleMode;
            } else if (audioService != null) {
                modeToReturn = audioService.getShuffleMode();
            } else {
                modeToReturn = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return modeToReturn;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode modeToReturn = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string names no mode.
            modeToReturn = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return modeToReturn;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode modeToReturn = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            modeToReturn = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return modeToReturn;
    }

    /**
     * Reads the list position that saveListState stored in this activity's private preferences,
     * defaulting to the top.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1, when none is fully visible, becomes 0), plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == -1 ? 0 : listIndex;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Publishes an empty playlist shell carrying the current modes and owner class through the
     * manager, then asks the manager to fill it from the four resource arrays and save the result
     * to the playlist file; the reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460630_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460630/playlist_72";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460630_PlaylistManager.setCurrentPlaylist(builder.build());
        {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460630_track_files);
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460630_track_titles);
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460630_track_descriptions);
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460630_track_types);
        }
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460630_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the intent, so the animation runs until the receiver stops it.
        startRefreshAnimation();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central gate for most UI updates: true only while both sides exist and the player's
        // playlist is the same playlist as this one.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and repoints it on later calls, restores the saved scroll
     * position, then runs any pending auto-play.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460630));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean trackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only from a stopped player or one paused on another playlist;
                // either way the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !trackMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean trackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackMatches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460630_activity_title);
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
    protected boolean shouldShowAds() {
        // Delegates to the shared gate with the "none" argument.
        return adGate.isAllowed(this, "none");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        // Reloads the banner in the content ad layout after the base class reload.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state from saved state, reads the
     * auto-play extra, then either asks the playlist manager to load or builds the playlist
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460630_activity_title);

        /* Set up the music control stub */
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            controlStub.setInflatedId(View.NO_ID);
            View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A recycler view is required here; the layout manager is kept for saving and restoring
        // the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artworkStyle == -1) {
            artworkStyle = AppTheme.getThemeId(this);
        }

        boolean trackInfoPending;
        // Track info state is restored so dialogs 2 or 3 can be prepared again after recreation.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A restored pending item counts as track info in progress even if the dialog flag
                // was false.
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity does not trigger the auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading: an expandable playlist is loaded, with maximum
        // age 0 instead of a day while track info is showing or pending; otherwise the playlist is
        // built synchronously from the resource arrays and shown at once.
        if (!Audio460630_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460630_track_types, R.array.Audio460630_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460630/playlist_72";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio460630_track_files, R.array.Audio460630_track_titles, R.array.Audio460630_track_descriptions, R.array.Audio460630_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateTrackList();
            }
        } else {
            // A load is already running, so this instance waits for its broadcast; the expandable
            // flag is only recomputed when there is no saved state to supply it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460630_track_types, R.array.Audio460630_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460630_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied last, after the control stub has been inflated.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the info task and drops the player reference; the blink timer is stopped so it no
     * longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Binds the player and cache services unless a binding exists or is under way, registers the
     * three local receivers if they are not registered yet, then syncs the controls with whatever
     * player is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so both connections share the
            // serviceBound and serviceBinding flags that onStop checks.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460630.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio460630_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Both connections are unbound together because onStart binds them together.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track info dialog state, the pending info request, the refresh flags and the
     * current title text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroll position of description view.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll position is taken only while dialog 2 is showing; otherwise the
                // key is left out and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitleText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}

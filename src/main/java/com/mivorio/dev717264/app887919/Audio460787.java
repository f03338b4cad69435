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

import java.io.File;
import java.io.IOException;

public class Audio460787 extends MivorioActivity    implements PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener,
        View.OnClickListener {

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(), as cacheConnection does; doInBackground reads
         * activity.playlist on its first line with no null check on activity.
         */
        Audio460787 activity;

        /**
         * Nothing needs undoing on cancel: both loops in doInBackground test isCancelled() on
         * every pass and stop early, and onPostExecute skips the redraw when cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread and returns a Boolean that is true when at least one cache entry
         * was changed. With the player service bound it fixes download flags and also copies play
         * state onto the entries; without it only download flags are fixed. Without a playlist or
         * a bound cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // When caching is turned off, every entry marked downloaded fails the check below
                // and is cleared, whether or not its file still exists.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                // Only affects entries already in the QUEUED state; this task never moves a new
                // item into the queue.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item only counts as "now playing" when the service
                    // holds this same playlist; otherwise an empty item is compared, and the
                    // play-state block at the end of the loop also needs isCurrent, so no entry is
                    // marked playing.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isCurrent)
                        nowPlaying = activity.audioService.getCurrentItem();
                    else
                        nowPlaying = AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation can stop the loop partway, and then changed only reflects the
                    // entries reached so far.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            boolean isNowPlaying = audioitem.isSameAs(nowPlaying);
                            // Items with no cache entry skip the download checks but can still get
                            // a play state from the block after this one.
                            if (activity.cacheService.hasCacheItem(s)) {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(s);
                                // A downloaded flag is only kept when caching is on and the cached
                                // file exists on disk, as checked by isCachedFileAvailable.
                                if (cacheitem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheitem.fileName))) {
                                        activity.cacheService.setItemDownloaded(s, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.cacheService.setItemDownloaded(s, true);
                                    else
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Read from the cacheitem fetched before the updates above.
                                CacheItem.CacheState state = cacheitem.state;
                                // Queued items are handed back to the download queue only when
                                // downloading is allowed for them and they are not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                        activity.cacheService.queueDownload(audioitem.uri);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isNowPlaying)) {
                                    activity.cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other service state its entry is left
                            // as it is.
                            if (isCurrent && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // No player service: only download flags and the DOWNLOADED state are fixed,
                    // and play states are left alone.
                    int j = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < j && !isCancelled(); k++) {
                        AudioItem audioitem2 = activity.playlist.getItem(k);
                        if (audioitem2 != null) {
                            String s1 = audioitem2.uri;
                            if (activity.cacheService.hasCacheItem(s1)) {
                                CacheItem cacheitem1 = activity.cacheService.getCacheItem(s1);
                                if (cacheitem1.downloaded) {
                                    // A consistent entry skips to the next item so changed stays
                                    // false for it.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheitem1.fileName))
                                        continue;
                                    activity.cacheService.setItemDownloaded(s1, false);
                                } else {
                                    // Only the DOWNLOADED-without-flag case needs work here; other
                                    // states skip to the next item.
                                    if (cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheitem1.fileName))
                                        activity.cacheService.setItemDownloaded(s1, true);
                                    else
                                        activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                                }
                                // Reached only after one of the two setters above ran.
                                changed = true;
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.cacheService;
            }
            return changed;
        }

        /**
         * Runs on the UI thread; the whole list is redrawn only when something changed and the
         * task was not cancelled. The cast is safe because doInBackground returns a boolean on
         * every path.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * onReceive leaves every intent it gets untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions and unregistered in onStop. Every branch is
     * gated on isCurrentPlaylist, so broadcasts about a different playlist held by the service
     * leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // we don't care if we aren't current
            if (isCurrentPlaylist()) {
                if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the STATE extra is missing or holds a name that is
                    // not a PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        // A new track is loading: the title comes from the service, the pause
                        // button shows, blinking stops and the position resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showStatusText();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Re-reads duration and position and restarts the one-second progress
                            // loop.
                            refreshPlaybackUi();

                            updatePlayPauseButtons(true);
                            showStatusText();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused the current time blinks; showStatusText in the other
                            // states stops it.
                            startBlinking();
                            break;

                        // On stop the title is blanked, but a no_track title is left in place.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            showStatusText();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Runs after every state change because list rows show per-item play state;
                    // recyclerView is set in onCreate and used here without a check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos;

                        // The position uses the same unit as the seek bar maximum, which
                        // refreshPlaybackUi takes from getDuration, and is formatted by
                        // TimeFormatter.
                        pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text;

                    text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. Non-empty text while the service is
                    // stopped is replaced by an empty title unless the title already reads
                    // no_track. For example, text "Song" while stopped with title "Old" gives "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private static boolean firstRun = true;

    /**
     * Receives the results of load, expand, save and error requests sent to
     * Audio460787_PlaylistManager. Registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean fromService = true;
                Playlist filled;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Checked against the old playlist before it is replaced. fromService stays true
                // only when the service is bound and has no playlist or the same one; then the
                // service is also given the new object below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    fromService = false;
                }

                // Read before the swap so the modes in use, from preferences or the old playlist
                // as fallback, carry over onto the loaded copy.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager hands the result over through this static holder; when it is null
                // nothing changes.
                filled = Audio460787_PlaylistManager.getCurrentPlaylist();
                if (filled != null) {
                    playlist = filled;

                    // restore the repeat and shuffle states
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run before the adapter refresh so the loaded copy already points at the
                    // track the service is on when the list is drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Writes the merged playlist back at once; this also puts it back into the
                    // manager's static holder.
                    savePlaylist();

                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the swap so isCurrentPlaylist compares the new object with the
                    // service's playlist.
                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fromService = true;
                Playlist filled;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    fromService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                filled = Audio460787_PlaylistManager.getCurrentPlaylist();
                if (filled != null) {
                    playlist = filled;

                    // restore the repeat and shuffle states
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the refresh spinner started by expandPlaylist, even when no playlist came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws if the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING acts, by stopping the refresh spinner.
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
     * Registered in onStart and unregistered in onStop; both actions are matched but neither
     * branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Found once in onCreate; many methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Null until playerConnection connects and again after onDestroy, which is why nearly every
     * method checks it first.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Compared with
     * no_track to decide whether a new title may replace it, and saved with the instance state.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;

    private Playlist playlist;

    private PlaylistLoader playlistCallback;

    private ImageButton playButton, pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView, totalTimeView;

    private TextView trackTitleView;

    /**
     * Active tint, used for the play and pause buttons, the time and title texts, and the shuffle
     * and repeat indicators when a mode is on; applyThemeColors replaces this start value in
     * onCreate.
     */
    private int shuffleColor = -536870913;

    /**
     * Inactive tint for the indicators, derived from the active tint in applyThemeColors.
     */
    private int repeatColor = -536870913;

    /**
     * Background color of the control bar, set in applyColors when a theme color is given.
     */
    private int controlsBackground;

    /**
     * serviceBound is set when the player service connects; serviceBinding is set once bindService
     * is called and cleared only in onStop. onStart binds only when both are false, which keeps it
     * from binding twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent, or -1 for none. It is used once, by whichever of
     * playerConnection and refreshPlaylistAdapter runs with both a playlist and a service, and
     * then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the track resources need the playlist manager to expand them. It picks between
     * loading through the manager and building the list directly, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The five flags below gate the context-menu entries and the share action; the shown code
     * never sets them to false.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True while the track-info dialog is up; it is saved across recreation and makes onCreate
     * load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while progress dialog 3 is up, and saved so
     * the fetch restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml with a live stream URI; saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean progressStartPending;
    private boolean retainingInstance;

    /**
     * -1 means no request is waiting. Otherwise these hold the menu group (1 to 3) and the track
     * index across the settings screen and the permission dialog, until onActivityResult or
     * onRequestPermissionsResult uses them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Blink phase; since it starts false, the first tick hides the time and the next shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so runnables posted from info-task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * -1 means unset; onCreate fills it from AppTheme.getThemeId, and it is later passed to
     * AppTheme.getAppName for share text.
     */
    int themeColor = -1;

    /**
     * Static, so every instance of this activity shares one AdGate.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Each tick flips the current-time view between visible and invisible. startBlinking and
     * showStatusText start and stop the timer; onDestroy stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect the cache file is switched and the older file merged in and deleted before the
     * sync task starts, so the task sees the cache after both steps.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");

            cacheService.mergeAndDelete("Audio460787_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460787.this;
            cacheTask.execute();
        }

        // Only the flag is cleared; cacheService keeps its old reference, so later null checks on
        // it still pass.
        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            cacheBound = false;

            playlistCallback = null;
        }
    };

    /**
     * Shows the service position and posts itself again every 1000 ms while the service is
     * playing. The loop ends when playback stops, the service is gone or the seek bar has been
     * cleared in onStop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String string;
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        string = TimeFormatter.format(i);
                    }
                    else {
                        seekBar.setProgress(i);
                        string = "0:00";
                    }
                    setCurrentTime(string);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Once the service connects: refresh the UI, blink if paused, then line up playlists. An empty
     * service gets this playlist; a service holding the same playlist lends its own object, so
     * both sides share one index and mode state. Autoplay runs last, once both sides agree.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
            PlaylistAdapter adapter;

            audioService = (AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
            serviceBound = true;

            Playlist audioServicePlaylist;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    audioServicePlaylist = audioService.getPlaylist();
                    // Handed over with autoplay off so the service does not start playing by
                    // itself.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // Same playlist on both sides: the activity and the adapter switch to the
                        // service's object.
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            // make sure we use this one
                            playlist = audioServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // For example, launched with AutoPlayTrack 4 while the service is playing this
                    // playlist: nothing restarts, and the request is dropped by resetting it to
                    // -1.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
            serviceBound = false;
        }
    };


    /**
     * Finds the seek bar again on each call because onStop clears it. When the service holds this
     * playlist it shows duration, position and title and wires seeking; otherwise every control is
     * reset and the title shows no_track.
     */
    private void refreshPlaybackUi() {
        int i;
        String currentTime;
        RecyclerView.Adapter adapter;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Not prepared yet: the bar is enabled but at 0, and a later Playing broadcast
                // calls this again.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when there is no title view yet, no status, or
                    // the no_track text, so a track title or error message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        currentTime = TimeFormatter.format(i);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    i = audioService.getDuration();
                    if (i != -1)
                        currentTime = TimeFormatter.format(i);
                    else
                        currentTime = "0:00";
                    setTotalTime(currentTime);
                    // Starts the one-second loop in progressUpdater.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Only user drags move playback, and only while this is
                // still the service's playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                        if (paramBoolean && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(paramInt);
                            }
                            setCurrentTime(TimeFormatter.format(paramInt));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {

                    }
                });

                // audioService is non-null here because the branch condition checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // The service is missing or holds another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            }
        }
    }

    @Override
    public void onClick(View paramView) {
        if (paramView != null) {
            int clickId = paramView.getId();

            // Play always hands this playlist to the service, even if it was playing another one,
            // and starts at the playlist's current index, or 0 without a playlist.
            if (clickId == R.id.play) {
                if (audioService != null) {
                    int index;

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);
                    buildEventName();
                    getString(R.string.Audio460787_activity_title);
                }
            }
            else if (clickId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (clickId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (clickId == R.id.prev) {
                // When current, the service moves to the previous track. Otherwise only the local
                // cursor moves and the list redraws, with no playback. isCurrentPlaylist being
                // true implies audioService is non-null.
                if (isCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (clickId == R.id.next) {
                // Same split as prev: the service advances when current, otherwise only the local
                // cursor moves, as a MANUAL advance.
                if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (clickId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode mode;

                mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (clickId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
     * Expands the refresh item's action view as the progress indicator. Before the menu exists
     * there is no item, so the request is remembered in progressStartPending and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean needsStart = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            needsStart = true;
        }

        progressStartPending = needsStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.action.SAVE", null, this, Audio460787_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460787_playlist.json");

        Audio460787_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stops the blinking and makes sure the time is left visible, even if the last tick hid it.
     */
    private void showStatusText() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar again when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds share text. For example, title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; a remote item then gets a space and its URI added. With no title the URI alone
     * is used; with a null item an empty string is used. The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem paramAudioItem) {
        String nowPlaying;

        nowPlaying = "";
        if (paramAudioItem != null) {
            String title = paramAudioItem.title;
            if (title != null && title.length() > 0) {

                String artist = paramAudioItem.artist;
                String album = paramAudioItem.album;
                String year = paramAudioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, with ", " between the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                if (paramAudioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + paramAudioItem.uri;
                }

                nowPlaying = title;
            }
            else {
                String url = paramAudioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = paramAudioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * paramLong is a maximum age in milliseconds, which callers set to 86400000 (one day) or 0;
     * the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long paramLong) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.action.LOAD", null, this, Audio460787_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460787_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);

        startService(loadPlaylistIntent);
    }

    /**
     * Fills the text fields that onPrepareDialog shows in dialog 2. With metadata, the title gets
     * the stream's song title after a blank line, and the shoutcast text lists status, listeners,
     * peak, maximum and bitrate on five lines. Artist, album and year are always cleared, so those
     * rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        // Compared by reference with TrackMetadata.empty(), the value passed when no lookup was
        // made.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from info-task callbacks, so the dialog work is posted to the UI handler: the
     * progress dialog is removed, the fields are filled and the info dialog is shown with its
     * scroll at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null or empty key or an unbound cache service; otherwise checks that the path
     * from getItemPath exists.
     */
    private boolean isCachedFileAvailable(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getItemPath(key)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist loaded) {
        // If the service holds a different playlist from the loaded one, the method returns and
        // the service keeps it. Otherwise the loaded copy takes the service's track: the service's
        // own index when it still points at the current item, else a search by item and then by
        // URI. For example, service index 5 pointing elsewhere while the current item sits at 2 in
        // the loaded copy gives index 2.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int serviceQueueIndex = servicePlaylist.getCurrentIndex();
                    if (serviceQueueIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceQueueIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            serviceQueueIndex = loaded.indexOf(nowPlaying);
                            if (serviceQueueIndex == -1) {
                                serviceQueueIndex = loaded.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            serviceQueueIndex = -1;
                        }
                    }
                    // If nothing was found (-1), the loaded copy keeps its own index.
                    if (loaded.isValidIndex(serviceQueueIndex)) {
                        loaded.setCurrentIndex(serviceQueueIndex);
                    }
                }
                // update the fresh copy with the current state
                loaded.playerState = audioService.getState();
            }
            // Reached even when the service had no playlist, so an empty service is given the
            // loaded copy.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the local cursor, hands the playlist to the service and asks it to play the index. The
     * item is looked up through the adapter, so with no adapter or no item at that position
     * nothing plays, though the cursor has already moved.
     */
    private  void playTrack(int paramInt) {
        PlaylistAdapter adapter;
        AudioItem item;

        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(paramInt);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(paramInt);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", paramInt);
                startService(intent);

                // Cleared so the next setTrackTitle finds the title view again.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the play intent;
                // playerConnection then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }

            }
        }
    }

    /**
     * The accepted values are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * Any other value throws, including the alarm menu group 3, which callers must first map to
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int paramInt)
    {
        int titleRes;

        switch (paramInt) {
            case RingtoneManager.TYPE_RINGTONE:
                titleRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
        }
        return getString(titleRes);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a shell playlist that carries the name, source, modes and owner, then asks the
     * manager to fill it from the four resource arrays and save it. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandFilesIntent = new Intent("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460787_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460787/playlist_207";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio460787_PlaylistManager.setCurrentPlaylist(expander.build());

        expandFilesIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460787_track_files);
        expandFilesIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460787_track_titles);
        expandFilesIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460787_track_descriptions);
        expandFilesIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460787_track_types);
        expandFilesIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460787_playlist.json");
        expandFilesIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandFilesIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. Any pending autoplay runs here when the service is already bound,
     * under the same rule as in playerConnection: play only if the service is stopped, or paused
     * on a different playlist.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio460787));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame;

                isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                if (autoPlayPending) {
                    boolean isSame;

                    isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Shared preference file for the repeat and shuffle modes; scroll position and player state go
     * to the activity's own file through getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Whenever getPrefs returns a store, loadRepeatMode supplies a value (OFF by default), so the
     * fallbacks to the playlist, the service and OFF are used only without a store.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;

        prefs = getPrefs();
        if (prefs != null) {
            String nameString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws if the stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(nameString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;

        prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws if the stored name is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current track. commit writes synchronously.
     */
    private void saveScrollPosition() {
        SharedPreferences prefs;
        int firstItem;

        if (layoutManager == null) {
            return;
        }

        firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION) {
            firstItem = 0;
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed;

            ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstItem);

                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * The text views are found lazily and cached; onStop and playTrack clear some caches so the
     * views are looked up again.
     */
    private void setTotalTime(String paramString) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(paramString);
        }
    }

    private void setCurrentTime(String paramString) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(paramString);
        }
    }

    private void setTrackTitle(String paramString) {
        // Recorded before the view lookup, so statusText holds the text even when the view cannot
        // be found.
        statusText = paramString;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(paramString);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped.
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
     * True only with a bound service whose playlist isSamePlaylist as this one.
     */
    private boolean isCurrentPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and this is
     * the service's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause = 0;

        if (playing) {

            if (isCurrentPlaylist()) {
                showPause = 1;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on both the local and the service playlists and shuffles on SHUFFLE. The
     * service copy is only shuffled when its order differs from the local one; when both sides
     * share one object, as after playerConnection adopts it, the orders match and it is shuffled
     * once. The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist;
        SharedPreferences prefs;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed;

            ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint; the other modes set the shuffle icon
     * with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the playlist, the indicator and the stored REPEAT_MODE; a null or empty
     * toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences prefs;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed;

            ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the inactive tint. ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS keeps
     * the plain icon; both use the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument; back
     * or an outside tap goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * ringtoneType is a RingtoneManager type, not a menu group. The checks run in this order:
     * mounted storage, playlist, valid index, not a stream, and, for ringtones only, a phone
     * radio.
     */
    private void setMediaAsSound(int trackIndex, int ringtoneType) {
        // Each failed check shows a toast and stops, and getSoundTypeName supplies the sound name
        // for the first two messages.
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item;

            item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent service;

                        // The service is given the item, the playlist folder and the
                        // RingtoneManager type.
                        service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);

                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes a phone radio when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
     * no radio.
     */
    private boolean hasTelephony() {
        boolean result;

        result = true;
        TelephonyManager telman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telman != null) {
            if (telman.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * First step when the app may not write system settings: the pending values are stored, and on
     * OK the system screen for this package opens with request code 50, which onActivityResult
     * continues.
     */
    private void requestSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        // Every answer except positive forgets the pending request.
                        switch (paramAnonymousInt) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Three paths: show a rationale dialog first, ask directly with the menu group as the request
     * code, or act at once when the permission is already granted. The first two continue in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                switch (paramAnonymousInt) {
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals ringtoneType here, so the
                                        // result arrives with the menu group as its request code.
                                        ActivityCompat.requestPermissions(Audio460787.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                }

                            }

                        },


                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface paramAnonymousDialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });

            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {

            // This is the already-granted path. The menu group is turned into the sound type here,
            // with group 3 becoming TYPE_ALARM. The pending values are then cleared, since no
            // callback follows.
            switch (ringtoneType)
            {
                default:
                    break;

                case 1:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * With -1 the active tint is the text color of the toolbar theme; when no toolbar theme is set
     * it keeps its old value. The inactive tint is then derived from it by
     * ThemeUtils.getSecondaryColor, and both are applied to the control views.
     */
    private void applyThemeColors(int maincolor) {
        int toolbarTheme;

        if (maincolor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        }
        else {
            shuffleColor = maincolor;
        }

        repeatColor = shuffleColor;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColor);
        }

        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(shuffleColor);
        }

        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(shuffleColor);
        }

        imageview = (ImageView)findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(shuffleColor);
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only media returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted;

        mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Below API 23 no write-settings permission exists, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True only for a non-null value that differs from lastHtml.
     */
    private  boolean isNewHtml(String html) {
        boolean isNew;

        isNew = false;
        if (html != null) {
            if (html.equals(lastHtml) == false) {
                isNew = true;
            }
        }
        return isNew;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A themeColor of -1 leaves the control bar background as it is; the home color always goes to
     * applyThemeColors.
     */
    @Override
    protected final void applyColors(int themeColor, int homeColor) {
        LinearLayout layout;

        if (themeColor != -1) {
            controlsBackground = themeColor;

            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackground);
            }

        }

        applyThemeColors(homeColor);
    }

    /**
     * The group id picks the action and the item id carries the track index, as read back in
     * onContextItemSelected. Without a playlist or with an invalid index the menu stays empty; the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int paramInt)
    {
        AudioItem track;

        if (playlist != null) {
            if (playlist.isValidIndex(paramInt)) {
                track = playlist.getItem(paramInt);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
                }  else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, paramInt, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getString(R.string.Audio460787_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460787_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system settings screen: if writing is now allowed and a request is
            // pending, it moves on to the storage step; otherwise the pending request is dropped.
            case 50 :
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Item id -1 means no track, so the item goes to the superclass. Groups 1 to 3 start the sound
     * flow; the other groups act on the track at the item index and mostly check for a playlist,
     * service or cache first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        int itemIndex = paramMenuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(paramMenuItem);
        }
        int menuId = paramMenuItem.getGroupId();
        switch (menuId) {
            default:
                return super.onContextItemSelected(paramMenuItem);

            case 1:
                // Group 1 goes through the settings step first unless writing is already allowed;
                // groups 2 and 3 follow the same path.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, itemIndex);
                    else
                        requestSettingsPermission(2, itemIndex);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, itemIndex);
                    else
                        requestSettingsPermission(3, itemIndex);
                }
                break;
            // Resets the stored size of the track's cache entry to 0. If it is the service's
            // current track, playback also seeks back to the start and autoplay is turned off.
            case 18: {
                boolean modified;
                if (audioService != null && playlist != null) {
                    modified = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        modified = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            modified = true;
                        }
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Shares the track's now-playing text as plain text, falling back to the app name when
            // the text is empty.
            case 4: {
                AudioItem item1;
                Intent shareIntent;
                String nowPlaying;
                int textRes;
                if (shareContextEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        item1 = playlist.getItem(itemIndex);
                        if (item1 != null) {
                            nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            textRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, textRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        textRes = R.string.error_no_playlist;
                        Toast.makeText(this, textRes, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Opens progress dialog 3; onPrepareDialog then starts the info fetch for
            // pendingTrack.
            case 6:
                if (playlist != null) {
                    AudioItem track;

                    track = playlist.getItem(itemIndex);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(3);
                    }

                }
                break;
            // Queues a download of a remote, non-live track, by intent with autoplay off when the
            // cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent1 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                    intent1.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                    startService(intent1);
                                } else {
                                    cacheService.queueDownload(item.uri);
                                }
                            }
                        }
                    }

                }
                break;
            // Downloads a remote, non-live track and plays it when done. The PLAY intent carries
            // the index, playlist id, manager prefix, title and a pending load intent, so the
            // service can reload this playlist. Each PendingIntent gets its own request code from
            // IdGenerator so one does not replace the other.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                int downloadCode = IdGenerator.next();
                                Playlist pl = playlist;
                                PendingIntent notifyIntent;

                                String title = item.title;

                                Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                                if (pl != null) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460787_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio460787_PlaylistManager.createLoadIntent(this, "Audio460787_playlist.json");
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // This PendingIntent goes to the cache service directly or inside
                                // the download intent; a null result shows an error toast instead.
                                notifyIntent = PendingIntent.getService(this, downloadCode, playIntent, 0);
                                if (notifyIntent != null) {

                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, notifyIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", notifyIntent);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getString(R.string.Audio460787_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                }
                break;
            // Cancels only when the cache service is bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Deletes the cached copy, by intent when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            // Pause and stop act only when the item is the current track of the service's
            // playlist.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                buildEventName();
                getString(R.string.Audio460787_activity_title);
                break;

        }

        // Every group handled above counts as consumed.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, and reads
     * autoplay only on a fresh start. The playlist is then loaded through the manager when the
     * tracks need expanding, built directly when they do not, or left to the running manager when
     * it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingUi = false;
        ViewStub viewStub;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460787_activity_title);

        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own file.
            viewStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view; on null the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingUi = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreation does not replay the autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (Audio460787_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460787_track_types,
                    R.array.Audio460787_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds; 0 is passed when the track-info dialog or its pending
                // fetch is being restored.
                long maxAge = 86400000L;

                if (showingTrackInfo || showingUi) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Resources that need no expanding are turned into a playlist here with the stored
                // modes, and no manager call is made.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460787/playlist_207";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio460787_track_files,
                        R.array.Audio460787_track_titles,
                        R.array.Audio460787_track_descriptions,
                        R.array.Audio460787_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy, so only the menu flags are refreshed, and on recreation the
            // saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460787_track_types, R.array.Audio460787_track_files);
                refreshNeeded = playlistExpandable;
            }
            // if we are expanding the playlist, update the refresh button
            // when it is available
            if (Audio460787_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info, and closing it clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the info task and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progress;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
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

            case 3:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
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
     * Pins share to the action bar when enabled. The refresh item is kept only when refreshNeeded,
     * and an animation asked for earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater inflater;
        MenuItem shareItem;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, paramMenu);

        if (shareMenuEnabled) {
            shareItem = paramMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            paramMenu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = paramMenu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            paramMenu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, paramMenu);
    }

    /**
     * Cancels the info task and stops the blinker before the activity goes away.
     */
    @Override
    public  void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The repeat items act only with a playlist. The shuffle items never set preProcessed, so the
     * superclass sees them too, as it does any id not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        boolean preProcessed = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        String nowPlaying;
        Intent shareIntent;
        AudioItem item1;

        switch (paramMenuItem.getItemId()) {
            default:
                break;
            case R.id.refresh:
                // Saves the scroll position first so refreshPlaylistAdapter returns to it after
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio460787_activity_title);
                preProcessed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                preProcessed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    preProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    preProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    preProcessed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.share:
                String text = "";
                // With a prepared service the text comes from its now-playing text plus the URI of
                // a remote item; otherwise it is built from the playlist's current track, and the
                // app name is used when both are empty.
                if ((audioService != null) && (audioService.isPrepared())) {
                    nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (nowPlaying.equals(getString(R.string.no_track)) == false)) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + item1.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            item1 = playlist.getCurrentItem();
                            text = buildNowPlayingText(item1);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                preProcessed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                preProcessed = true;
                break;
        }
        if (preProcessed) {
            // handled
        }
        else {
            preProcessed = super.onOptionsItemSelected(paramMenuItem);
        }
        return preProcessed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores scroll position and player state whenever the screen leaves the foreground.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingTrack: a live stream with a new URI gets a
     * StreamInfoTask, and one with an unchanged URI shows empty info at once. Assets get an
     * AssetInfoTask, other tracks a RemoteInfoTask. Without a track the dialog is removed. Dialog
     * 2 fills each section and hides the ones with no text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id != 2) {
            if (id == 3) {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            infoTask = streamTask;

                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata paramAnonymousTrackMetaData) {
                                showTrackInfo(item, paramAnonymousTrackMetaData);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String url = item.uri;
                                String folder;

                                // Asset paths are relative to the playlist folder, for example
                                // folder "music" and URI "a.mp3" give "music/a.mp3". An empty or
                                // null folder leaves the URI as it is.
                                folder = playlist != null ? playlist.folder : "Audio460787/playlist_207";
                                if ((folder != null) && ("".equals(folder) == false) ) {
                                    url = folder + "/" + url;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            showToast(getString(R.string.track_info_not_found,
                                                    item.title));
                                        }
                                    });

                                }
                                return;
                            }

                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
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
        } else {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackTitle.setText(trackInfoTitle);
                        }
                        else {
                            trackTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the saved offset is applied after the view has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the saved scroll offset once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }

                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu) {
        MenuItem shuffleMenu;
        SubMenu shuffleSubMenu;
        MenuItem repeatMenu;
        SubMenu repeatSubMenu;
        MenuItem clickedItem;

        shuffleMenu = paramMenu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                clickedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (clickedItem != null) {
                    clickedItem.setChecked(true);
                }
            }
        }

        repeatMenu = paramMenu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                clickedItem = null;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        clickedItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case ONE_TRACK:
                        clickedItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case OFF:
                    default:
                        clickedItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (clickedItem != null) {
                    clickedItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(paramMenu);
    }

    /**
     * Request codes 1–3 are the menu groups set in requestStoragePermission, and group 3 is
     * applied as TYPE_ALARM. The pending values are cleared after every result, including codes
     * handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int i;

        // Only for expandable playlists: an EXPANDED status expands again, a SAVED status loads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460787_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    i = 86400000;
                    loadPlaylist(i);
                }
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept through a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        View scrollView;

        // The pending track is saved so onCreate can restart its fetch after recreation.
        if (pendingTrack != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        saveState.putString("LastBad7Html", lastHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY= scrollView.getScrollY();
                    saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        saveState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once, using one pair of flags for both, registers the
     * three receivers, then refreshes the UI. Playback controls start working when
     * playerConnection reports in.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev717264.app887919.Audio460787.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter3);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipped while the manager is already saving.
            if (!Audio460787_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound together because onStart binds them together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are cleared and found again lazily; a null seek bar also ends the progress
        // loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}

/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks, and a player bar holds a seek
 * bar, time labels, play/pause/prev/next buttons and shuffle/repeat toggles. The activity controls
 * a bound AudioService by sending it start-service intents, and it mirrors the service's state
 * from local broadcasts. The playlist is either built at once from string-array resources or, when
 * expandable, loaded or expanded by Audio460590_PlaylistManager, which answers through
 * PlaylistManagerReceiver. A bound AudioCacheService and a background CacheSyncTask keep each
 * track's cache state in line with the files on disk and the service's current item. The order of
 * work is: onCreate builds the views and the playlist, onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters.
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
 * Acts as the click listener for the player bar buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so a single instance handles every user action on this screen.
 */
public class Audio460590 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Holds the theme index, where -1 means not resolved yet. onCreate fills it from
     * AppTheme.getThemeId, and the share actions use it to fetch the app name when there is no
     * now-playing text.
     */
    int colorIndex = -1;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found. Several
     * paths compare it with the no_track string to decide whether the title may be overwritten or
     * blanked. It is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Becomes true as soon as bindService has been called, before the connection callback arrives.
     * This stops onStart from binding twice and lets onStop unbind a connection that is still
     * pending.
     */
    private boolean bindRequested = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * comes from the expandable, manager-loaded path.
     */
    private boolean needRefreshAction;
    /**
     * Records that a progress spinner was requested while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays it once the item is available, and it is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * are the same list, and by the instance the playlist manager broadcasts after a load or an
     * expand.
     */
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the track resources describe a list that must be expanded by the playlist manager
     * service rather than built inline. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color for the music_controls container, taken from the first argument of
     * applyColors when that argument is not -1.
     */
    private int controlsColor;
    /**
     * Tint for enabled controls, replaced by applyColorTheme. inactiveColor starts with the same
     * value until a secondary theme color is derived from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * When true, the first track starts once both the service and the playlist are available.
     * onCreate sets it to false, and refreshList and the service connection clear it after use.
     */
    private boolean pendingAutoPlay;
    private PlaylistLoader pendingAction;
    /**
     * Phase of the paused-time blink. Each blinker tick shows the label when this is true and
     * hides it otherwise, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * from the track-info callbacks run on the UI thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * read only on first creation and is reset to -1 after one attempt, whether or not playback
     * started.
     */
    private int autoPlayIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Player type read from PodcastPreferences on every onStart. It starts as STREAM.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState and
     * re-applied in onPrepareDialog so the description stays where the user left it after
     * rotation.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are the contents of the track-info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog copies them into the views, and the instance state keeps them across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched or shown. Selecting the info context entry sets it, it is
     * parcelled under "GettingTrackInfo", and onPrepareDialog for id 3 reads it to start the
     * fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata fetch in flight. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheTask;
    /**
     * True while dialog 2 should show track info. The dialog's OK and cancel handlers clear it,
     * and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last item whose metadata came back empty or null. Live streams with this uri skip
     * a new network fetch. It is volatile because the fetch listeners write it from the task
     * callback.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action item. It is null when the menu is not created yet or when the refresh
     * action was removed, and start/stopProgress expand or collapse it.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;

    /**
     * Reconciles the activity's playlist with the service's when the audio service connects, then
     * runs any autoplay left from the launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // The binder exposes the service through serviceRef, and every later use checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlist reconciliation below, so the seek bar and
            // buttons show the service's current state right away.
            updatePlaybackUi();
            // If the service is already paused on this list, for example after the activity was
            // recreated, the time label starts blinking again as it would after a Paused
            // broadcast.
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours, without autoplay and from
                // position 0. If it already holds the same list, we adopt the service's instance
                // instead, so the current index and the player state are shared, and the adapter
                // is pointed at it.
                boolean replacePlaylist = playlist2 == null || playlist2.size() == 0;
                if (replacePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(playlist2)) {
                    playlist = playlist2;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }
                // Autoplay from the intent starts only when the service is stopped, or paused on a
                // different playlist, so a track that is already playing or paused here is not
                // restarted. The index is consumed in either case.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed from getShuffleMode/getRepeatMode, which prefer the stored
            // preferences over the playlist values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it moves to the shared cache file, folds in the entries of
     * this screen's own cache file, and then starts a sync pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            Audio460590.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The order matters: switchCache picks the file that mergeAndDelete then merges
            // "Audio460590_cache.dat" into before that file is removed.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460590_cache.dat");
            // A new task is made on every connect because an AsyncTask can run only once. onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460590.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after every tick makes consecutive ticks alternate between VISIBLE and
                // INVISIBLE, which produces the blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background reconciliation of cache entries for every playlist track. doInBackground returns
     * a Boolean that says whether any entry changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask

    {
        /**
         * Must be set before execute(). doInBackground reads the playlist, services and settings
         * through this reference.
         */
        Audio460590 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean needNotify = (Boolean)obj;
            if (!isCancelled() && needNotify.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean needNotify = false;
            AudioCacheService cacheService = null;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result stays false.
            if (playlist != null && activity.cacheService != null) {
                cacheService = activity.cacheService;
                String uri;
                AudioItem selected;
                // Both settings are read once per pass. When caching is disabled, every downloaded
                // entry counts as invalid and is reset.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean caching = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the pass also updates the playing/streaming/paused
                // states. Without it, only file validity is checked in the loop further down.
                if (activity.audioService != null) {
                    // The service's current item counts as selected only when the service plays
                    // this same list. Otherwise AudioItem.empty() is compared against each row.
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playlistMatch) {
                        selected = activity.audioService.getCurrentItem();
                    }
                    else {
                        selected = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    needNotify = false;

                    // Stops early once cancel() has been called, for example from onStop.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            boolean isSelected = item.isSameAs(selected);

                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean cacheValid = true;

                                    // A downloaded entry is invalid when caching is off or its
                                    // file name is null, empty or not present on disk. For
                                    // example, fileName "" fails the length check, and the
                                    // downloaded flag is cleared.
                                    if ((!cachingEnabled || cacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheValid = false;
                                    }

                                    if (!cacheValid) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        needNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheValid = true;

                                    if ((!cachingEnabled || cacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheValid = false;
                                    }

                                    if (cacheValid) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needNotify = true;
                                }

                                // The state is read from the entry fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, entries waiting in QUEUED are handed to
                                // the download queue, except live streams and items that are not
                                // downloadable.
                                if (caching && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatch || !isSelected) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service. When the service is stopped, no state is written for
                            // it.
                            if (playlistMatch && isSelected) {
                                CacheItem.CacheState state = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    activity.cacheService.setItemStatus(uri, state);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    needNotify = false;

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheValid = true;

                                        if ((!cachingEnabled || cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() <= 0 ||
                                                !new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                            cacheValid = false;
                                        }

                                        if (cacheValid) {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        needNotify = true;
                                    }
                                }
                                else {
                                    boolean cacheValid = true;

                                    if ((!cachingEnabled || cacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheValid = false;
                                    }

                                    if (!cacheValid) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                cacheService = activity.cacheService;
            }
            return Boolean.valueOf(needNotify);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Receives the audio service's local broadcasts and updates the player bar. Every broadcast is
     * ignored while the service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws on a null or unknown name, so the STATE extra must carry the
                // name of a PlaybackState constant.
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // On Stopped, the progress is reset and the pause button hidden. The title is
                    // blanked unless it currently shows the no_track text.
                    case Stopped:

                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkAndShowTitle();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // On Paused, the play button comes back and the current-time label starts
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTitle();
                        break;

                    // While preparing, the pause button is shown right away and the progress
                    // restarts at 0:00, because the duration is not known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // POSITION_CHANGED carries the position in the same units as the seek bar;
            // TimeFormatter.format turns it into the label text.
            if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // An empty text falls back to no_track. While the service is stopped and the title
                // is not already no_track, the title is blanked instead, to match the Stopped
                // handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The error message replaces the title. A missing message leaves the title unchanged.
            if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }

                return;
            }
        }
    }

    /**
     * Polls the service for its position once a second while it plays. It reschedules itself
     * through seekBar.postDelayed and stops when playback stops, the seek bar is gone or the
     * service is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // A position of -1 means the position is not available. The label shows 0:00,
                    // and the seek bar's own range limits the progress value.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the refresh action view as a spinner when the menu exists. Otherwise it sets
     * progressActive so onCreateOptionsMenu can start the spinner later.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the spinner if there is one and clears the pending request in either case.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressActive = false;
    }

    /**
     * Brings the whole player bar in line with the service. It disables and resets the bar when
     * the service is not on this playlist; otherwise it sets the duration, the times and the
     * title, starts the progress poll while playing, and installs the seek listener.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop drops the cached reference.
        // A layout without one leaves the method at once.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServicePlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkAndShowTitle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view is cached,
            // no status is set, or the status is no_track. An error message or a blanked title is
            // therefore kept.
            boolean showTitle = trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track));

            if (showTitle) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // This starts the once-a-second poll in progressUpdater, which keeps itself going
                // while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // The listener is installed again on every refresh. Only changes made by the user seek the
        // service, and only while the service is on this playlist; the label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlayingPlaylist()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the playlist from its static holder, so setCurrentPlaylist must come
     * before startService. The SAVE action writes the list to "Audio460590_playlist.json".
     */
    private void savePlaylist()
    {
        Intent intent =  new Intent("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.action.SAVE",
                null, this, Audio460590_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460590_playlist.json");

        Audio460590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the paused blink and leaves the time label visible, whatever phase the blinker stopped
     * in.
     */
    private void stopBlinkAndShowTitle() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts and their
     * commas, and appends the uri for remote items. With no title, the uri alone is used. Example:
     * title "Song", album "Live", year "1999", no artist gives "Song (Live, 1999)" inside the
     * listening_to format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String title = item.title;

            // A missing title skips the artist/album/year part and the remote uri suffix entirely;
            // a non-empty uri becomes the whole text.
            if (title == null || title.length() <= 0) {
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service and starts from the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio460590.getEventName();
                    getString(R.string.Audio460590_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Next uses AdvanceReason.MANUAL, so the Playlist can tell user skips from
                    // automatic advances.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String message;

                // Repeat cycles through the three modes. For example, OFF becomes ONE_TRACK with
                // the repeating_current_song toast, and ALL_TRACKS returns to OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the enable flag is set and the device reports a
            // phone type other than none.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows progress dialog 3. onPrepareDialog for that id starts the
            // metadata fetch, and showTrackInfo later swaps in dialog 2.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Setting a sound first needs WRITE_SETTINGS (granted on a system screen from Android
            // M on) and then storage permission. The menu type 1, 2 or 3 and the row travel
            // through pendingRequestCode/Id. A disabled entry breaks out and still reports the
            // pick as handled.
            case 1: {
                if (!ringtoneMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageAndSetSound(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }

                return true;
            }

            case 2: {
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageAndSetSound(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }

                return true;
            }

            case 3: {
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageAndSetSound(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }

                return true;
            }

            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The share text is the item's formatted now-playing line. Without a
                        // playlist or an item, a toast is shown and nothing is shared.
                        String nowPlaying = getNowPlayingText(audioItem);

                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppTheme.getAppName(this, colorIndex));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                return true;
            }

            // Downloads a track and asks for it to play afterwards. A PLAY intent for AudioService
            // with the index, playlist id, manager prefix, title and a playlist-reload
            // PendingIntent is wrapped in a PendingIntent and passed with the download, directly
            // to the bound cache service or through a DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The platform treats PendingIntents with equal intents and equal request
                        // codes as one, so each one here gets its own code from
                        // IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl.id);
                        }

                        startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460590_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }

                        // The nested PendingIntent lets the playlist be reloaded from
                        // "Audio460590_playlist.json" when the autoplay intent runs, even if this
                        // activity is gone by then.
                        Intent plItem = Audio460590_PlaylistManager.createLoadIntent(this,
                                "Audio460590_playlist.json");
                        startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        plItem, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                startIntent, 0);

                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            Audio460590.getEventName();
                            getString(R.string.Audio460590_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            }

            // Queues a download without autoplay. Live streams and items that are not downloadable
            // are skipped without any message.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                return true;
            }

            // Cancelling a download needs a bound cache service; without one, the pick is ignored.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                return true;
            }

            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            }

            case 14:
            case 15: {
                playTrackAt(index);
                Audio460590.getEventName();
                getString(R.string.Audio460590_activity_title);
                return true;
            }

            // Pause and stop (17) act only when the row is the current item of the service's
            // playlist, so picking them on any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } return true;

            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } return true;

            // Restart: on the current row of the service's playlist, the service seeks to 0 and
            // the cached size is zeroed. On other rows only the cached size is zeroed. Without a
            // cache service, non-current rows are left unchanged and no redraw happens.
            case 18: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    else {
                        return true;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } return true;

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached after a disabled ringtone, notification, alarm or share entry breaks out of the
        // switch.
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        Audio460590.getEventName();
        getString(R.string.Audio460590_activity_title);
    }

    /**
     * Called from the fetch listener, possibly off the UI thread. It clears the task state at once
     * and posts the dialog work to the main-thread handler, where the progress dialog is removed,
     * the track* fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String metaInfo = "";
                // TrackMetadata.empty() is compared by identity, so only that shared instance
                // counts as no metadata.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String nl = System.getProperty("line.separator");

                    // A stream's song title is added below the item title after two line
                    // separators; otherwise the item title stands alone.
                    trackTitle = metadata.getSongTitle().length() > 0 ?
                            item.title + nl + nl + metadata.getSongTitle() : item.title;

                    // A non-zero status shows as online. The listener counts and the bitrate then
                    // follow on separate lines.
                    String status = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                    metaInfo = status;
                    metaInfo += nl + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                    metaInfo += nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    metaInfo += nl + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    metaInfo += nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackTitle = item.title;
                }

                trackShoutcast = metaInfo;
                // Artist, album and year are emptied here, so setTrackInfoTextView hides their
                // rows and the dialog shows only title, stream info and description.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * True for a non-null uri that differs from the last uri whose fetch failed; a null uri gives
     * false.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the manager to rebuild the list from the four track resource arrays. An empty expander
     * carrying the name, modes and owner class is placed in the manager's static holder first. The
     * list is saved after expanding, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460590_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460590/playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460590_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460590_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460590_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460590_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460590_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460590_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, and then runs any pending autoplay under the same rule as the
     * service connection.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio460590);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayIndex >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

            // Autoplay starts only when the service is stopped, or paused on another list, so
            // existing playback here is kept. Both autoplay markers are cleared afterwards.
            boolean autoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isServicePlaylist);

            if (autoPlay) {
                playTrackAt(autoPlayIndex);
            }

            autoPlayIndex = -1;
            pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

            boolean autoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !isServicePlaylist);

            if (autoPlay) {
                playTrackAt(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * App-level preference file shared with other screens using the same name. It is separate from
     * getPreferences, which restoreListPosition uses for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null, which happens only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields the SEQUENTIAL default. A stored string that is not a constant
            // name makes valueOf throw IllegalArgumentException.
            return Playlist.ShuffleMode.valueOf(modeStr);
        }

        return null;
    }

    /**
     * Applies a shuffle mode to the local playlist (shuffling it on SHUFFLE) and to the service's
     * playlist, then updates the icon, stores the choice and shows the toast. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist2 = null;
        if (audioService != null) {
            plist2 = audioService.getPlaylist();
        }

        if (plist2 != null) {
            plist2.shuffleMode = mode;

            // The service's list is shuffled separately only when hasSameOrder(playlist) is false,
            // so a list that already matches the local order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !plist2.hasSameOrder(playlist))) {
                plist2.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the value is on disk before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL gets the plain shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable with the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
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

    /**
     * Same lookup order as getShuffleMode: the stored preference first, and the fallbacks only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeStr);
        }

        return null;
    }

    /**
     * The mode goes to the service first, then to the local list, so both follow the same rule
     * whether or not they share an instance.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF gets the plain drawable with the inactive
     * tint, and ALL_TRACKS gets it with the active tint, which the final setColorFilter applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current index are stored next to the scroll position in
                    // this activity's preferences.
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
     * True only when both objects exist and isSamePlaylist matches them. Every UI update driven by
     * the service checks this first.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Moves the local cursor, then sends PLAY with the position after handing this playlist to the
     * service. Nothing is sent if the adapter has no item at that position or the service is not
     * bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    // If the service was not bound yet, the same PLAY intent is used to bind it,
                    // and the connection callback refreshes the UI.
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean contextIsThis) {
        // The pause button is shown only when the caller reports activity and the service is on
        // this playlist; in every other case the play button is shown.
        boolean isThis = contextIsThis && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so the comparisons against no_track
        // still work and the text survives recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Resolves the two control tints and applies them. -1 means the text color of the toolbar
     * theme is used; if that theme attribute is missing, activeColor keeps its previous value.
     * inactiveColor is a secondary color derived from activeColor, used for the shuffle and repeat
     * icons.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int color1, int color2) {
        if (color1 != -1) {
            controlsColor = color1;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(controlsColor);
            }
        }

        applyColorTheme(color2);
    }

    /**
     * One Toast is reused, so a quick second toggle replaces the previous message instead of
     * queueing a second toast.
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

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so the check passes without
        // any prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Pending sound request: the menu type (1, 2 or 3) and the row index, with -1 meaning none.
     * These survive the round trip to the settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestId = -1;

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there. Cancel, back
     * or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestId) {
        pendingRequestCode = requestCode;
        pendingRequestId = requestId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Menu type 1, 2 or 3 is stored as pending and also used as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void requestStorageAndSetSound(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingRequestId = position;

        // Without storage permission, the method shows the rationale dialog or requests the
        // permission directly with the menu type as request code, then returns.
        // onRequestPermissionsResult finishes the job.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio460590.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestId = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestId = -1;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestId = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(Audio460590.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        ringtoneType);
            }

            return;
        }

        // The menu type is mapped to the sound type setAsSound expects: 1 stays 1, 2 stays 2, and
        // the alarm entry 3 becomes 4, which getSoundTypeName requires.
        switch (ringtoneType) {
            case 1: {
                setAsSound(position, 1);
                break;
            }

            case 2: {
                setAsSound(position, 2);
                break;
            }

            case 3: {
                setAsSound(position, 4);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestId = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, 1);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, 2);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestId != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingRequestId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks external storage, a valid index, a non-live item and, for ringtones, a phone. It then
     * starts SetRingtoneService with the item, the playlist folder and the sound type (1, 2 or 4).
     * Each failed check shows a toast instead.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the ringtone, which is refused on devices without a phone.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws for anything else, so callers must pass
     * the mapped type and not the menu type 3.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(id);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
        return getString(R.string.Audio460590_activity_title);
    }

    /**
     * Static, so every instance of this activity shares the same gate state.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460590_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root declares.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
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

        if (colorIndex == -1) {
            colorIndex = AppTheme.getThemeId(this);
        }

        boolean trackInfoPopulated = false;
        // Restores the track-info dialog state and the status line. A parcelled trackInfoItem
        // means a fetch was in progress, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPopulated = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Reading the autoplay extra only when there is no saved state keeps a rotation from
        // starting the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is not already busy, an expandable list is loaded from its saved file and
        // a plain list is built from the arrays right away. If it is busy, the result will arrive
        // by broadcast, so only the flags are set and the spinner is shown while it expands.
        if (!Audio460590_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460590_track_types,
                    R.array.Audio460590_track_files);

            if (playlistExpandable == true) {
                needRefreshAction = true;

                // Force a fresh load while track info is being shown or fetched, otherwise accept a day-old list.
                boolean forceReload = showingTrackInfo || trackInfoPopulated;
                long maxAgeMillis = forceReload ? 0 : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460590/playlist_34";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio460590_track_files,
                        R.array.Audio460590_track_titles,
                        R.array.Audio460590_track_descriptions,
                        R.array.Audio460590_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460590_track_types,
                        R.array.Audio460590_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio460590_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager winman = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = winman.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 takes the control tints from the toolbar theme until applyColors supplies explicit
        // colors.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch, and removing the dialog makes
                        // the next showDialog(3) create it again and run onPrepareDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the heading, divider and text together when the value is non-empty and hides all three
     * otherwise, so empty fields leave no gap in the dialog.
     */
    private void setTrackInfoTextView(View view, int id, int headingId,
                                      int lineId, final String text) {
        TextView textView = (TextView)view.findViewById(id);
        View line = view.findViewById(lineId);
        View headingView = view.findViewById(headingId);
        boolean haveValue = text != null && text.length() > 0;

        if (haveValue) {
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }

            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (headingView != null) {
                headingView.setVisibility(View.GONE);
            }

            if (line != null) {
                line.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title string.
                String title = trackTitle == null || trackTitle.length() <= 0 ?
                        getString(R.string.track_has_no_title) : trackTitle;
                titleTextView.setText(title);
            }

            setTrackInfoTextView(trackInfoView, R.id.artist_text, R.id.artist_heading,
                    R.id.artist_line, trackArtist);
            setTrackInfoTextView(trackInfoView, R.id.album_text, R.id.album_heading,
                    R.id.album_line, trackAlbum);
            setTrackInfoTextView(trackInfoView, R.id.year_text, R.id.year_heading,
                    R.id.year_line, trackYear);
            setTrackInfoTextView(trackInfoView, R.id.shoutcast_text, R.id.shoutcast_heading,
                    R.id.shoutcast_line, trackShoutcast);
            setTrackInfoTextView(trackInfoView, R.id.description_text, R.id.description_heading,
                    R.id.description_line, trackDescription);

            // Restore the scroll position only when a description is shown.
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0 && descriptionView != null) {
                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    // The scroll is posted so it runs after the dialog's layout pass; scrolling
                    // earlier would find no content height.
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // A live stream whose uri failed before skips the network fetch and shows the
                // basic info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener fetcher = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata trackMetadata) {
                                final String uri = audioItem.uri;
                                // An empty metadata instance or a null result records the uri as
                                // failed. Both still go to showTrackInfo, which treats null like
                                // empty.
                                if (trackMetadata == TrackMetadata.empty()) {
                                    lastBadHtml = uri;
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                    return;
                                }
                                if (trackMetadata == null) {
                                    lastBadHtml = uri;
                                }

                                showTrackInfo(audioItem, trackMetadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(fetcher);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener fetcher = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata trackMetadata) {
                            final String uri = audioItem.uri;
                            if (trackMetadata == TrackMetadata.empty()) {
                                lastBadHtml = uri;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                                return;
                            }
                            if (trackMetadata == null) {
                                lastBadHtml = uri;
                            }

                            showTrackInfo(audioItem, trackMetadata);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fetcher);
                        trackInfoTask = task;

                        try {
                            String uri = audioItem.uri;
                            // Asset paths are relative to the playlist folder. Without a playlist,
                            // a fixed folder name is used. For example, folder "a/b" and uri
                            // "t.mp3" open "a/b/t.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio460590/playlist_34";

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Dialog removal and the toast are posted to the handler, matching the
                            // success path through showTrackInfo.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio460590.this, "Unable to get track info.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(fetcher);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {
                // With no item, for example after state was restored without one, the progress
                // dialog is removed instead of waiting for a fetch that will never start.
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

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so only fully mounted, writable
        // storage passes.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True unless a telephony manager is present and reports PHONE_TYPE_NONE, so a null
        // manager counts as a phone.
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }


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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // repeat_mode_off is the default for any mode the switch does not name.
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // Saves the scroll position first, because the expanded list replaces the adapter
            // contents and refreshList restores that position.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Audio460590.getEventName();
                getString(R.string.Audio460590_activity_title);
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                // With a prepared service, the text is the service's now-playing line (unless it
                // is no_track) plus the uri for remote items. Otherwise it is the local current
                // item's formatted line, and finally the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppTheme.getAppName(this, colorIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass also sees these picks.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the audio service, and onStop
            // unbinds both together.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460590_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // Views are dropped so the next start looks them up again instead of writing to views from
        // a stale layout.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460590_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000l;
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to read "Audio460590_playlist.json" if it is younger than maxAgeMillis; 0
     * forces a reload. The receiver gets PLAYLIST_LOADED with the list, or PLAYLIST_NOT_LOADED,
     * which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.action.LOAD",
                null, this, Audio460590_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460590_playlist.json");

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    // Aligns the service's current playlist position and state with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The reconciliation needs both the service and the new list; if either is missing, the
        // service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // When the service's list does not match the current local one, it must be the
                // same list as the new one, or nothing changes. Its current index is reused if it
                // still points at the playing item; otherwise the item is searched in the new
                // list, first by identity and then by uri.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // cursor in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the rows and the saved state show what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return above was taken; the service then adopts the new
            // instance from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver

    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service had no
                // list or held the old local one.
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the user's choice, usually from the
                // preferences, carries over to the new list.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist pl2 = Audio460590_PlaylistManager.getCurrentPlaylist();

                if (pl2 != null) {
                    playlist = pl2;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again, which refreshes the file the age check
                    // looks at.
                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // After a load, a service paused on this list starts the time-label blink
                    // again.
                    if (audioService != null &&
                            isServicePlayingPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist pl2 = Audio460590_PlaylistManager.getCurrentPlaylist();

                if (pl2 != null) {
                    playlist = pl2;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expand broadcast even when no list came with it.
                stopProgress();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant. Of all
                    // statuses, only ERROR_EXPANDING changes the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}

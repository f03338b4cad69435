/*
 * Shows one playlist of audio tracks with a player bar and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads for each track. The playlist is
 * either built directly from string-array resources or loaded and expanded by the
 * Audio460741_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes both. When the player service connects, the local playlist is reconciled with the one the
 * service already holds. Shuffle and repeat modes are stored in SharedPreferences and pushed to
 * the service and the playlist. A context menu sets tracks as ringtone, notification or alarm
 * sound by passing through a write-settings step and a storage-permission step.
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
import android.graphics.drawable.Drawable;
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

/**
 * Acts as the click listener for the player bar buttons and as the playlist adapter's context-menu
 * and item-click callback, so each list row and control routes its events back into this activity.
 */
public class Audio460741 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Both keys live in the file returned by getPrefs(). They store enum constant names, which
     * loadShuffleMode and loadRepeatMode turn back into constants with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs shown through showDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog refills or restarts it on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * adHelper is static, so its state is shared by every instance of this activity, including
     * instances recreated after rotation.
     */
    private static boolean enabled = true;
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Track index read from the launching intent's "AutoPlayTrack" extra; -1 means nothing to
	 * auto-play. It is consumed and reset to -1 by whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and a connected service.
	 */
	private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started once both the playlist and the service exist. onCreate resets
     * it to false on every creation.
     */
    private boolean autoPlayPending;

    /**
     * The track-info fields below hold what the info dialog displays. onSaveInstanceState writes
     * them to the bundle and onCreate reads them back, so the dialog reappears with the same text
     * and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. While it is non-null a fetch is in progress; it is cleared
     * when the fetch ends or is cancelled, and it is parcelled into the saved state so the fetch
     * restarts after recreation.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Stream URL compared in differsFromLastBad. When a live stream's URL equals this value,
     * onPrepareDialog skips the network fetch and shows the dialog with empty metadata. It is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * listeners null it once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

	/**
	 * The activity's own playlist. PlaylistManagerReceiver replaces it, and onServiceConnected
	 * swaps in the service's instance when both describe the same playlist, so index changes are
	 * then shared with the service.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Set to true only while the framework retains a non-config instance, and reset in onPause.
	 */
	private boolean retainingConfig;
    /**
     * refreshItem exists only after onCreateOptionsMenu has run. refreshProgress records a request
     * to show the spinner that arrived before the menu existed, so onCreateOptionsMenu can replay
     * it.
     */
    private MenuItem refreshItem;
    private CacheSyncTask cacheTask;
    private boolean refreshProgress;
    /**
     * True when the playlist can be expanded. It decides whether the refresh menu item is kept and
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) and the playlist position waiting
     * on a permission or on the system settings screen. -1 in either field means nothing is
     * pending; every exit path of the permission flow resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader metadataRequest;
    /**
     * One Toast object is reused, so a new message replaces the text of the one already showing
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme when it is still -1.
     */
    int toolbarTheme = -1;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrent;
    private TextView timeTotal;
    private String trackTitle;
    private int barColor;
    /**
     * Fallback tints before applyThemeColors runs. accentColor marks active controls and
     * inactiveColor marks shuffle and repeat when they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called. onStart checks both so it does not bind twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags decide which context-menu and options-menu entries are created, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Created when the activity object is constructed, so runnables posted to it run on that
     * thread, the main thread; metadata listeners use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * While playback is paused, the blinker toggles the visibility of the elapsed-time view
     * (timeCurrent), not the title. titleBlinkOn flips on each tick so the view alternates between
     * visible and invisible.
     */
    private boolean titleBlinkOn = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrent != null) {
                timeCurrent.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then re-posts itself one second
     * later only while the service reports playing. Pausing or stopping therefore ends the loop by
     * itself. A position of -1 means the service has none, so the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the menu is not built yet, only the request is recorded; onCreateOptionsMenu calls this
     * again once refreshItem exists, and that call clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Clears the flag in either case, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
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
        return getString(R.string.Audio460741_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared static helper, keyed with "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the base reload first, then puts the banner into this layout's contentAdLayout
     * container.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connect, the service is read out of the binder and the bar is refreshed. If the service
     * is paused on this playlist, blinking starts. The playlists are reconciled, and any pending
     * auto-play is then carried out once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the code below checks the result
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service holds no tracks, it receives this playlist without auto-play
                    // and with start position 0, so binding never starts playback by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // If the service already holds the same playlist, this activity adopts the
                        // service's instance so both share its current index and state. The
                        // adapter is repointed so the rows show that instance.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Auto-play only starts when the service is stopped, or paused on a different
                    // playlist, so an ongoing session of this playlist is not restarted. The
                    // request is cleared either way, so it can fire at most once.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are refreshed here because getRepeatMode and getShuffleMode fall back to
            // the service when no playlist exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, switchCache is called with the shared cache file name, then mergeAndDelete with
     * this activity's own file name, before a CacheSyncTask checks the entries against the files
     * on disk. The task is kept in cacheTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460741_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460741.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataRequest = null;
        }
    };

    /**
     * The seek bar is looked up again on every call because onStop nulls it. When the service is
     * missing or on another playlist, the bar is reset to an idle "no track" state. Otherwise it
     * is filled from the service and a seek listener is attached.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // The rows are refreshed as well so they stop showing this playlist as the one
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                int position, duration;
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is set or the
                    // title is the "no track" text, so an error message or broadcast text already
                    // on screen is kept.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop only while playing; progressUpdater
                    // keeps re-posting itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Before the player is prepared, no duration is known, so the bar stays
                    // enabled but at zero.
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the
                // elapsed-time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Runs off the main thread and walks the activity's playlist. It makes each cache entry's
     * downloaded flag agree with the file on disk, requeues queued downloads, and clears stale
     * playing or streaming states. It then marks the current item with the service's live state.
     * It returns whether any entry was changed, so onPostExecute refreshes the list only then. The
     * caller must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460741 activity;
        @Override
        protected Boolean doInBackground(Void... params) {
            if (activity.playlist != null && activity.cacheService != null) {
                boolean foundBadState = false;
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean isExternalCacheAvailable = CacheSettings.isCacheEnabled();
                boolean isCacheQueuingAvailable = CacheSettings.isAutoDownloadEnabled();
                boolean playlistLoaded;
                AudioItem playingItem;
                CacheItem cachedItem;
                CacheItem.CacheState state;
                int n;
                String url;
                boolean isPlaying;
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // playing item, and all playing-state writes below are skipped because
                    // playlistLoaded is false.
                    playlistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistLoaded) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked on each item so cancel(true) from onStop ends the walk at the
                        // next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            isPlaying = item.isSameAs(playingItem);
                            if (activity.cacheService.hasCacheItem(url)) {
                                cachedItem = activity.cacheService.getCacheItem(url);
                                // Flag true but the cache is disabled or the file is missing: the
                                // flag is cleared. State DOWNLOADED but flag false: the flag is
                                // set if the file exists, otherwise the state becomes NONE. Either
                                // way the list is marked for a refresh.
                                if (cachedItem.downloaded) {
                                    if (!(isExternalCacheAvailable && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        foundBadState = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isExternalCacheAvailable && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    foundBadState = true;
                                }
                                state = cachedItem.state;
                                // A QUEUED entry is queued again only when auto-download is on,
                                // the item can be downloaded, and it is not a live stream.
                                if (isCacheQueuingAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(playlistLoaded && isPlaying)) {
                                        // Fix a bad PLAYING or STREAMING state
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        foundBadState = true;
                                    }
                                }
                            }
                            // For the service's current item the state is set from the live
                            // player: STREAMING or PLAYING depending on isStreaming, or PAUSED.
                            // Because foundBadState is set here too, the list refreshes after each
                            // sync while this playlist is playing or paused.
                            if (playlistLoaded) {
                                if (isPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        foundBadState = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        foundBadState = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the downloaded-flag check runs; playing states
                    // are left as they are.
                    n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.hasCacheItem(url)) {
                                cachedItem = activity.cacheService.getCacheItem(url);
                                if (cachedItem.downloaded) {
                                    if (!(isExternalCacheAvailable && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        foundBadState = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isExternalCacheAvailable && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    foundBadState = true;
                                }
                            }
                        }
                    }
                }
                return foundBadState;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean foundBadState) {
            // Cancelled runs never touch the views, because onStop cancels the task while the
            // activity is going away.
            if (!isCancelled()) {
                if (foundBadState && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies player broadcasts to the bar. Any broadcast is ignored when the service is not on
     * this playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to be the exact name of a PlaybackState constant; a
                // missing or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar. A shown title is blanked to "" unless it is already
                    // the "no track" text, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // Playing runs a full updatePlayerControls to pick up the new duration and
                    // restart the progress loop, then forces the pause button and steady time.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused starts blinking the elapsed time; Playing, Preparing and Stopped call
                    // resetTitleBlink to stop it.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Preparing already shows the pause button and the new title, with the
                    // position reset to zero, before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are refreshed after every state change so per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (name == null || name.length() == 0) {
                    name = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        name = "";
                    }
                }
                setTrackTitle(name);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors reuse the title view; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {

         }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the local one and is pushed to the service, a missing saved playlist triggers expansion, and
     * an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the same playlist as the old local one. In that case the new
                // playlist is handed to the service below.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the replacement so the user's current modes, not those in
                // the loaded file, are put on the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmp = Audio460741_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run after the field is reassigned, because updateServicePlaylist
                    // compares the service playlist with this.playlist.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged result is saved back to the playlist file.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources;
                // the manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without saving, because expandPlaylist already
                // asks the manager to save after expanding. It ends by hiding the refresh spinner.
                boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmp = Audio460741_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String scheduledOperation = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (scheduledOperation != null) {
                    // The status extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING has an effect, which is to stop the spinner started by
                    // expandPlaylist.
                    PlaylistStatus operationStatus = PlaylistStatus.valueOf(scheduledOperation);
                    switch (operationStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service's
     * list differs from this.playlist, which callers here have already set to newPlaylist, and is
     * not the same playlist as newPlaylist, nothing is done. Otherwise the current item is found
     * in newPlaylist, by item and then by URI. For example, a track at index 3 of the old list
     * that sits at index 5 of the new one becomes index 5. An index that is not valid leaves
     * newPlaylist's own index unchanged.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist, so
                // saved state and rows reflect what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this one; most
     * UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * -1 means keep the current bar color. The icon color is passed through, where -1 again means
     * derive it from the theme.
     */
    @Override
    protected final void applyColors(int contentColor, int iconColor) {
        if (contentColor != -1) {
            barColor = contentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * With -1, the accent is the text color of the toolbar theme; otherwise it is the given tint.
     * The inactive color is derived from the accent through the theme's secondary color. Play,
     * pause, prev, next and both time and title views get the accent; shuffle and repeat start
     * with the inactive color until their update methods run.
     */
    private void applyThemeColors(int iconTint) {
        if (iconTint == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            accentColor = iconTint;
        }
        inactiveColor = accentColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The order matters: the control stub is inflated before any control is looked up, saved state
     * is restored before the playlist source is chosen, and the auto-play extra is read only on a
     * fresh launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460741_activity_title);

        // The ViewStub with id music_controls is replaced by the music_controls layout. NO_ID
        // keeps the inflated view from taking over that id, so later lookups of that id
        // (applyColors) look for the stub's id.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppTheme.getThemeId(this);
        }

        // Also becomes true when a metadata fetch was pending, so a fresh load is requested in
        // that case too.
        boolean wasShowingTrackInfo = savedInstanceState != null ? savedInstanceState.getBoolean("ShowingTrackInfo") : false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only without saved state, so rotation does not trigger the same auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		// When the manager is idle: an expandable playlist is loaded from its file, with a maximum
		// age of 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0 if track info was being
		// shown. Otherwise the playlist is built directly from the resource arrays and shown at
		// once. The loaded result arrives later through PlaylistManagerReceiver.
		if (!Audio460741_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460741_track_types, R.array.Audio460741_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis = 1000l * 60l * 60l * 24l;

                if (showingTrackInfo || wasShowingTrackInfo) {
                    // Passes a maximum age of 0 instead of the 24-hour value when the info dialog
                    // was open or being fetched.
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio460741/playlist_173";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio460741_track_files,
                        R.array.Audio460741_track_titles, R.array.Audio460741_track_descriptions,
                        R.array.Audio460741_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460741_track_types, R.array.Audio460741_track_files);
				refreshNeeded = playlistExpandable;
			}
            if (Audio460741_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no newer than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.LOAD", null, this, Audio460741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460741_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because AlertDialog supplies its own container; the view
                // is kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing the dialog with OK and cancelling it clear the flag, so
                            // a closed dialog is not reopened after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            // Indeterminate progress shown while metadata is fetched. Cancelling it cancels the
            // task, drops the pending item and removes the dialog, so the next showDialog builds a
            // new one.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
		return dialog;
	}

    /**
     * For track info, each optional section (artist, album, year, stream details, description)
     * shows its heading, divider and text together when its value is non-empty, and hides all
     * three otherwise. For the progress dialog, it starts the fetch that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title falls back to the "track has no title" string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, and restores trackInfoScrollY saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingItem. Live streams use StreamInfoTask unless their URL
            // equals lastBadHtml, in which case the dialog opens with empty metadata. Assets use
            // AssetInfoTask on the asset's file descriptor, and other items use RemoteInfoTask.
            // Because the fetch starts here, a restored pendingItem restarts it after recreation.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                public void onTrackInfo(final TrackMetadata metadata) {
                                    // An answer equal by reference to TrackMetadata.empty() ends
                                    // the fetch without an info dialog; only the progress dialog
                                    // is removed.
                                    if (metadata == TrackMetadata.empty()) {
                                        metadataTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                }
                                            });
                                        }
                                        return;
                                    }
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final TrackMetadata metadata) {
                                if (metadata == TrackMetadata.empty()) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                    return;
                                }
                                metadataTask = null;
                                pendingItem = null;
                                // Dialog changes are posted to the handler, so they run on the
                                // activity's thread whatever thread the listener was called on.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio460741.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            String metaString = "";
                                            if (metadata == null || metadata == TrackMetadata.empty()) {
                                                trackInfoTitle = item.title;
                                                metaString = "";
                                            } else {
                                                String nl = System.getProperty("line.separator");
                                                String title = metadata.getSongTitle();
                                                trackInfoArtist = "";
                                                if (title.length() > 0) {
                                                    // The song title is split on '-'. "Artist - Album"
                                                    // gives artist "Artist" and album "Album"; "A - B -
                                                    // C" uses only "A" and "B". A title with no '-'
                                                    // makes the whole title the artist and leaves
                                                    // trackInfoAlbum with its earlier value.
                                                    String[] parts = title.split("-");
                                                    if (parts.length > 0) {
                                                        trackInfoArtist = parts[0].trim();
                                                        if (parts.length > 1) {
                                                            trackInfoAlbum = parts[1].trim();
                                                        }
                                                    }
                                                    // The displayed title is the item title, a blank
                                                    // line, and the song title from the metadata.
                                                    title = item.title + nl + nl + metadata.getSongTitle();
                                                    trackInfoTitle = title;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                // Builds five lines joined by the system line
                                                // separator: online or offline (status != 0 means
                                                // online), current and unique listeners, peak
                                                // listeners, maximum listeners and bitrate.
                                                metaString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                                metaString = metaString + nl;
                                                metaString = metaString + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                                                metaString = metaString + nl;
                                                metaString = metaString + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                                                metaString = metaString + nl;
                                                metaString = metaString + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                                                metaString = metaString + nl;
                                                metaString = metaString + getString(R.string.metadata_bitrate, metadata.bitrate);
                                            }
                                            trackInfoShoutcast = metaString;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            metadataTask = new AssetInfoTask(listener);
                            try {
                                String assetFile = item.uri;
                                // Asset paths are relative to the playlist folder. With folder
                                // "Audio460741/playlist_173" and uri "a.mp3", the asset opened is
                                // "Audio460741/playlist_173/a.mp3". An empty folder leaves the uri
                                // unchanged.
                                String playlistFolder = playlist != null ? playlist.folder : "Audio460741/playlist_173";
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetFile = playlistFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                                ((AssetInfoTask)metadataTask).execute(descriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog removed, so no info dialog appears.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            metadataTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask)metadataTask).execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Opens the info dialog for a live stream. Title and stream lines are built as in the asset
     * and remote path, but artist, album and year are cleared because stream metadata does not
     * supply them here. All dialog work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio460741.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String metaString = "";
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        metaString = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + nl + nl + metadata.getSongTitle();
                            trackInfoTitle = title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        metaString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metaString = metaString + nl;
                        metaString = metaString + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        metaString = metaString + nl;
                        metaString = metaString + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        metaString = metaString + nl;
                        metaString = metaString + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        metaString = metaString + nl;
                        metaString = metaString + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = metaString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller in this file passes one of the three.
     */
    private String getRingtoneTypeLabel(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the `which` argument
     * (BUTTON_POSITIVE for OK); dismissing the dialog another way goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Stops the blinker and leaves the time visible; it does nothing if the time view was never
     * found.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && timeCurrent != null) {
            titleBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * The text is stored even when the view is missing, so it is still saved as "StatusText" and
     * restored in onCreate.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.SAVE", null, this, Audio460741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460741_playlist.json");
        Audio460741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the caller says playing
     * and the service is on this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the list scroll and player state whenever the activity leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is under way before the base class returns its
        // retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Every key written here must match the one read in onCreate, including the spelling
        // "LastBad7Html". The pending item is written only when present, so its absence restores
        // as null.
        if (pendingItem != null) bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", trackTitle);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * When coming back to an expandable playlist, the manager's status is checked: EXPANDED starts
     * a new expansion, and SAVED reloads the file with a 24-hour maximum age (86,400,000 ms).
     * Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Share is shown as an action icon when allowed, otherwise removed. The refresh item is kept
     * only for expandable playlists, and any spinner request made before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; a mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
     * Empty or null messages are ignored; the shared Toast is created on first use.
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
     * Play hands this playlist to the service and starts it at the playlist's current index (0
     * without a playlist). Prev and next go through the service when it plays this playlist;
     * otherwise they only move the local selection and refresh the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio460741_activity_title);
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
            }
        }
    }

    /**
     * Handled items return true. Shuffle items and repeat items with no playlist return false, so
     * the base class also sees them through the final `result || super` call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio460741_activity_title);
            result = true;
        } else if (id == R.id.share) {
            // The share text is built in this order: the service's now-playing text (ignored when
            // it is "no track"), followed by the URI for a remote item. Without a prepared
            // service, the playlist's current track is described instead. If nothing is found, the
            // app name is used.
            String sendText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    sendText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (sendText.length() > 0) {
                        sendText = sendText + " ";
                    }
                    sendText = sendText + item1.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    sendText = describeTrack(item1);
                }
            }
            if (sendText.length() == 0) {
                sendText = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sendText);
            startActivity(intent);
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else {
            result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when getPrefs returns null, and
     * only then are the playlist, the service or OFF used, in that order.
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

    /**
     * Applies the mode to the service and the local playlist, updates the icon, and stores the
     * mode name with commit, which writes before returning. A toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the accent tint. The SRC_IN filter
     * after the switch is the one left on the view for all three named modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Drawable drawable;
        int tint;

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = inactiveColor;
                    imageView.setImageDrawable(drawable);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    tint = accentColor;
                    imageView.setImageDrawable(drawable);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = accentColor;
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = inactiveColor;
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling the local playlist first lets the service's playlist be shuffled only when its
     * order differs from the local one. When the service holds the same instance, it is therefore
     * shuffled once, not twice. The mode is then shown and stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only applies the accent tint; SEQUENTIAL
     * and unknown modes reset to the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        Drawable drawable;
        int tint;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    tint = inactiveColor;
                    imageButton.setImageDrawable(drawable);
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    tint = inactiveColor;
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (year, artist, album)", listing only the parts that are present. For example,
     * title "Song", year "1999" and artist "Band" give "Song (1999, Band)". Remote items append a
     * space and the URI. With no title, only the URI is used. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name == null || name.length() <= 0) {
                name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String genre = audioItem.year;
                String artist = audioItem.artist;
                String album = audioItem.album;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasGenre || hasArtist || hasAlbum) {
                    name += " (";
                    if (hasGenre) {
                        name += genre;
                        if (hasArtist) {
                            name += ", " + artist;
                            if (hasAlbum) {
                                name += ", " + album;
                            }
                        } else if (hasAlbum) {
                            name += ", " + album;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                    } else if (hasAlbum) {
                        name += album;
                    }
                    name += ")";
                }
                if (audioItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
                result = name;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Item ids carry the row position and group ids carry the action that onContextItemSelected
     * runs: 6 info, 1 ringtone (only on devices with a phone), 2 notification, 3 alarm, 4 share.
     * Nothing is added for positions outside the playlist.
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
            if (showRingtoneItem && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio460741_activity_title);
    }

    /**
     * Returns true when no TelephonyManager is available; only a device reporting PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position. The sound groups 1 to 3 first make sure settings can be written, then ask for
     * storage permission, and only then set the sound. Handled groups return true; unknown groups
     * and items with id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean intercepted = true;
        int itemId = item.getItemId();
        if (itemId != -1) {

            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showContextShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String sendText = describeTrack(audioItem);
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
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
                case 6:
                    intercepted = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Downloads a track and plays it when done. The play intent for this playlist and
                // track is wrapped in a PendingIntent, and a second PendingIntent reloads the
                // playlist file. Each takes a fresh IdGenerator request code, so earlier
                // PendingIntents with equal intents are not reused or replaced. The bound cache
                // service is used when available; otherwise a DOWNLOAD intent is started with
                // autoplay set.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int queueId = IdGenerator.next();
                            Playlist auxPlaylist = playlist;
                            String queueName = audioItem.title;
                            Intent streamIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            streamIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                            streamIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (auxPlaylist != null) {
                                streamIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", auxPlaylist.id);
                            }
                            streamIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460741_PlaylistManager.getPrefix());
                            if (queueName != null && !queueName.isEmpty()) {
                                streamIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", queueName);
                            }
                            Intent loadIntent = Audio460741_PlaylistManager.createLoadIntent(this, "Audio460741_playlist.json");
                            streamIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, queueId, streamIntent, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio460741_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent; live streams and items that cannot be downloaded are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio460741_activity_title);
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so acting on another row cannot stop unrelated playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track, the service seeks to zero; for any track, the cached size
                // is reset to 0. The rows are refreshed unless the item was not current and no
                // cache service was bound, in which case nothing changed.
                case 18:
                    if (audioService != null && playlist != null) {

                        boolean updateViews = true;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            } else {
                                updateViews = false;
                            }
                        }
                        if (updateViews) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }
        return intercepted;
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and starts the play
     * action at that index. The title view reference is dropped so it is looked up again. If the
     * service is not bound yet, the same intent is used to bind; otherwise the bar is refreshed
     * now. Nothing is played when the adapter has no item there or the service is missing.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;
        if (item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private boolean differsFromLastBad(String streamUrl) {
        // False for a null URL; true for any URL that differs from lastBadHtml.
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * The request code is the pending action (1 ringtone, 2 notification, 3 alarm). If the first
     * permission is granted, the sound is set for pendingIndex. The pending fields are reset
     * afterwards in every case, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permission, int[] grants) {
        switch (requestType) {
            case 1: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestType, permission, grants);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Refuses with a toast, in this order, when external storage is not mounted, there is no
     * playlist, the index is invalid, the item is a live stream, or a ringtone is asked for on a
     * device without a phone. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the sound type.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending action first so the permission callback can find it. If permission is
     * already granted, the sound is set at once and the pending fields are cleared. If a rationale
     * is needed, a confirm dialog comes first, and OK requests permission with pendingType as the
     * request code.
     */
    private void requestStoragePermission(final int requestType, final int index) {
        pendingType = requestType;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio460741.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shows a prompt, and OK opens the system write-settings screen for this package with request
     * code 50. onActivityResult picks up the pending action from there; declining or cancelling
     * clears it.
     */
    private void requestWriteSettings(final int requestType, final int index) {
        pendingType = requestType;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * After returning from the settings screen, the storage step continues only if settings can
     * now be written and an action is still pending; otherwise the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: { // WRITE_SETTINGS
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes an empty builder-made playlist carrying the name, source, modes and owner as the
     * manager's current playlist. The manager receives the resource array ids to fill it and is
     * asked to save afterwards. The spinner stays on until PLAYLIST_EXPANDED or an ERROR broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460741_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460741/playlist_173";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460741_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460741_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460741_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460741_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460741_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460741_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Reads from this activity's getPreferences file, which is separate from the getPrefs file
     * that holds the modes; with nothing stored it scrolls to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, using commit so the write finishes before onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. Pending auto-play is tried here too; a requested track or track 0 plays only
     * when the service is stopped, or paused on a different playlist. The request is cleared
     * either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio460741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The shuffle and repeat preferences live in this private named file, separate from the
     * activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the player type, binds the player and cache services once (guarded by serviceBound and
     * bindRequested), and registers the player, ringtone and playlist-manager receivers if they
     * are not registered yet. Finally it brings the bar up to date.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player service, so onStop
            // unbinds both together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio460741_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and skips
        // onPostExecute's refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound when either flag is set, and the flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // Cached views are dropped so they are found again after a restart; the spinner is hidden
        // because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the service reference before the base class tears
        // the activity down; the blinker is stopped so it does not keep toggling a view that is
        // gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }
}

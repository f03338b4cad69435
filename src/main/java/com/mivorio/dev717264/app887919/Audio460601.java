/*
 * Shows an audio playlist in a RecyclerView above a transport bar (play/pause, previous/next, seek
 * bar, time labels, shuffle and repeat indicators), and drives playback by binding to AudioService
 * and sending it action intents. The playlist is either built at once from resource arrays, or,
 * when it is expandable, obtained from Audio460601_PlaylistManager through LOAD, EXPAND and SAVE
 * intents whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers the receivers; onStop unregisters and unbinds
 * them. When the cache service connects, a CacheRefreshTask reconciles cache records with files on
 * disk and with the current playback state. Shuffle and repeat modes are kept in shared
 * preferences, and a per-track context menu offers track info, sharing, cache actions and setting
 * a track as ringtone, notification or alarm sound behind a permission flow.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button, and it also receives the
 * adapter's row-click and context-menu callbacks; refreshPlaylistView passes this instance to
 * PlaylistAdapter in all three roles.
 */
public class Audio460601 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Theme id used only to look up the app name for share text; -1 means it has not been resolved
     * yet, and onCreate fills it from AppTheme.getThemeId the first time.
     */
    int themeColor = -1;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop, so it only hears results while the activity is started.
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
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio460601_PlaylistManager, swaps the new playlist into the activity and the audio service,
     * and stops the refresh spinner when an expand finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service holds no playlist
                // or holds the same playlist as the one being replaced, in which case the service
                // is given the new object below even if syncServicePlaylist left it alone.
                boolean forceSync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap and copied onto the loaded playlist,
                // so the modes stored in the saved file never override what the user has chosen in
                // this session.
                RepeatMode originalRepeatMode = getRepeatMode();
                ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460601_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    // playlist has already been set to the loaded one here, so syncServicePlaylist
                    // compares the service's list against the new playlist and, when they are the
                    // same list, moves its cursor to the service's current track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    setShuffleMode_indicatorRefresh();
                    // Writes the loaded playlist back through the manager, now carrying the
                    // session's repeat and shuffle modes.
                    savePlaylist();

                    if (forceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this playlist makes the current-time label blink, the
                    // same as the Paused case in AudioServiceReceiver, so a freshly loaded list
                    // shows the paused state at once.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist was loaded, the list is rebuilt
                // from the resource arrays instead; PLAYLIST_EXPANDED then arrives with the
                // result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // refreshPlayerUi.
                boolean forceSync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode originalRepeatMode = getRepeatMode();
                ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio460601_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    setShuffleMode_indicatorRefresh();

                    if (forceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so every PLAYLIST_EXPANDED
                // broadcast ends the refresh animation started by expandPlaylist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here, ending the
                    // refresh animation the failed expand left running.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Background pass over every playlist item that brings cache records in line with reality:
     * download flags are checked against files on disk, queued downloads are resubmitted, stale
     * PLAYING or STREAMING states are set to STOPPED, and the current item gets its live playback
     * state. It reads the activity's fields through owner, which the cache connection sets before
     * execute, and returns a Boolean telling onPostExecute whether the list needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute; every access in doInBackground and onPostExecute goes
         * through it.
         */
        Audio460601 owner;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheItemChanged = false;

            // Needs both a playlist and a bound cache service; otherwise nothing is touched and
            // false is returned, so the list is not redrawn.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // AudioItem.empty() stands in for the current item when the service is on
                    // another playlist, so isSameAs below never picks out a row of this list as
                    // current.
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    // isCancelled is checked on each item so that onStop's cancel(true) ends the
                    // pass between items instead of after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A record flagged as downloaded whose file is gone, or whose
                                // cache storage is disabled, loses the flag. Example: fileName
                                // a.mp3 deleted from the cache directory gives
                                // setItemDownloaded(uri, false) and marks a change.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        cacheItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    cacheItemChanged = true;
                                }

                                // Queued items are resubmitted only when auto download is enabled
                                // and the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING record on an item that is not the service's current
                                // track in this playlist is set to STOPPED.
                                CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheState.PLAYING ||
                                        status == CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist ||
                                                !isCurrentItem)) {
                                    owner.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    cacheItemChanged = true;
                                }
                            }

                            // The current track's state is written whether or not it already had a
                            // cache record: STREAMING or PLAYING while the service plays, PAUSED
                            // while it is paused, and untouched when stopped.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemStatus(
                                            uri,
                                            owner.audioService.isStreaming() ?
                                                    CacheState.STREAMING :
                                                    CacheState.PLAYING);
                                    cacheItemChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(
                                            uri,
                                            CacheState.PAUSED);
                                    cacheItemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no playback state to compare against, so
                    // only the download-flag reconciliation is done.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        cacheItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    cacheItemChanged = true;
                                }

                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return cacheItemChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and the unboxing below hold.
            Boolean cacheItemChanged = (Boolean)result;

            // Skipped after cancellation so a task cancelled in onStop does not touch the views; a
            // full notifyDataSetChanged is used because any row's cache state may have changed.
            if (!isCancelled() && cacheItemChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


	/**
	 * Background of the music_controls bar, set by applyColors whenever a value other than -1 is
	 * given.
	 */
	private int backgroundColor;
	/**
	 * Tint for the transport icons, track title and time labels; applyThemeColors replaces this
	 * initial value with the accent passed in or the toolbar theme's text color.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; derived from accentColor
	 * in applyThemeColors.
	 */
	private int secondaryColor = -536870913;

	// Persisted
    int trackInfoScrollY;
    /**
     * Together with the four fields below, the text of the track-info dialog; onPrepareDialog
     * hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // For retaining state
    AudioItem gettingTrackItem;
    /**
     * The running fetch task, cancelled by the loading dialog's cancel listener and by onDestroy
     * and cleared by showTrackInfo.
     */
    TrackInfoTask getTrackTask;
    /**
     * Saved and restored with the instance state; a live stream whose uri equals this value gets
     * empty metadata at once instead of a network fetch.
     */
    volatile String lastBad7Html;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set only for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefreshAction;
	private boolean playlistIsExpandable;

    /**
     * True while the track-info dialog is open; cleared by its OK button and cancel listener, and
     * used in onCreate to pick the max age of the playlist load.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity consults the same gate in shouldShowAds.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private static boolean firstRun = true;
    /**
     * When true, the first track is played once both the service and the playlist are ready;
     * onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on; shareMenuEnabled controls the share entry of the options
     * menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Options-menu refresh item whose action view is expanded to show progress; null until the
     * menu is created and whenever the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means progress should show on the refresh item; set when a refresh starts before the menu
     * exists, so onCreateOptionsMenu starts the animation once the item is there.
     */
    private boolean refreshInProgress;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader ringtoneHelper;
    /**
     * The list shown in the RecyclerView; audioConnection may replace it with the service's own
     * instance so the activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset to -1 once acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Views below are looked up lazily and cached; onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so the next access looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast so that a new message replaces the text on screen instead of
     * queueing behind the last.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; every use is guarded by
     * a null check.
     */
    private AudioService audioService;
    /**
     * Together with serviceBindRequested, keeps onStart from binding twice; onStop unbinds both
     * services when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private CacheRefreshTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Mirrors the text last put in the title label, so checks against the no_track placeholder and
     * onSaveInstanceState work even while the view is not cached.
     */
    private String currentTrackText;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
	
	/**
	 * Collapses the refresh item's action view and clears the pending flag, so a later
	 * onCreateOptionsMenu does not restart the animation.
	 */
	void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
	}
	
	/**
	 * Starts the animation at once when the menu item exists; otherwise only records the request,
	 * which onCreateOptionsMenu picks up and which is also saved as
	 * "StartProgressWhenActionReady".
	 */
	void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
		}
		else {
			// Start when action is ready
			refreshInProgress = true;
		}
	}
	
	/**
	 * The request type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
	 * permission; both return to -1 after every outcome of the permission flow.
	 */
	private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void applyColors(int newBackground, int newAccent) {
    	if (newBackground != -1) {
            backgroundColor = newBackground;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
    	}

        applyThemeColors(newAccent);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio460601_activity_title); }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // android.app.Activity overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460601_activity_title);

        // The stub is swapped for the music_controls layout; once inflated it is no longer in the
        // hierarchy, so after that findViewById returns null for it and this block is skipped.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every transport button and indicator reports to onClick, which tells them apart by view
        // id.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls below are made without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
            themeColor = AppTheme.getThemeId(this);
		}

        // True when the saved state had the info dialog open or an info fetch under way; either
        // one makes the playlist load below use a max age of 0 instead of 86400000 ms (24 hours).
        boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Persisted
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		currentTrackText = savedInstanceState.getString("StatusText");
            if (currentTrackText != null) {
                setTrackTitle(currentTrackText);
            }
    		// Restoring this flag restarts a refresh animation that was showing before recreation
    		// once the menu item is ready.
    		refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so recreating the activity with the same
        // intent does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle the list is loaded (expandable case) or built directly from
        // the four resource arrays; while it is already loading or expanding, the result arrives
        // through PlaylistManagerReceiver and only the flags and the spinner are set here.
        if (!Audio460601_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio460601_track_types,
                    R.array.Audio460601_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The saved playlist file is asked for with a max age of 86400000 ms (24 hours) on
                // a normal start, and 0 when track-info state is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio460601/playlist_45";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(
                        this,
                        R.array.Audio460601_track_files,
                        R.array.Audio460601_track_titles,
                        R.array.Audio460601_track_descriptions,
                        R.array.Audio460601_track_types);
                // The resource-built playlist gets the session's shuffle and repeat modes and the
                // owner class name before build, matching what expandPlaylist gives the manager.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Playlist is being loaded or expanded already
            if (savedInstanceState == null) {
                // On recreation these flags come from the bundle, so they are recomputed only for
                // a fresh start.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio460601_track_types,
                        R.array.Audio460601_track_files);
            }
            if (Audio460601_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Passing -1 derives the accent from the toolbar theme and tints every control.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOADING = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag here and in the cancel listener keeps a later
                                // recreation from reopening the dialog and makes onPrepareDialog
                                // skip refilling it.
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

            case DIALOG_TRACK_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts a running fetch and removes the
                        // dialog, so the next showDialog builds it anew and onPrepareDialog starts
                        // a fresh fetch.
                        if (getTrackTask != null) {
                            getTrackTask.cancel(true);
                            getTrackTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_TRACK_LOADING);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Refilled only while showingTrackInfo is set, so a dialog already dismissed is not
            // filled again with old values.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == DIALOG_TRACK_LOADING) {
            // Fetch route: a live stream whose uri differs from lastBad7Html uses StreamInfoTask,
            // a live stream equal to it shows empty metadata at once, an asset uses AssetInfoTask
            // on its file descriptor, and anything else uses RemoteInfoTask; every listener ends
            // in showTrackInfo.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {
                        gettingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                        getTrackTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                gettingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    getTrackTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Assets live under the playlist folder. Example: folder
                        // "Audio460601/playlist_45" and uri "song.mp3" open
                        // "Audio460601/playlist_45/song.mp3"; an empty or null folder opens
                        // "song.mp3" as is.
                        String folder = playlist != null ? playlist.folder : "Audio460601/playlist_45";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        getTrackTask = null;
                        gettingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_LOADING);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                getTrackTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch (for example a restored dialog without a saved item), the
            // loading dialog is posted for removal.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_LOADING);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state first, so a later onSaveInstanceState no longer records a fetch, then
     * posts the swap from the loading dialog to the info dialog onto mainHandler so the view work
     * runs on the main thread whatever thread the task's listener uses.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        getTrackTask = null;
        gettingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_LOADING);
                    fillShoutcastInfo(item, metadata);
                    // A new item's info starts at the top rather than at the offset kept from the
                    // previous dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. Example: item title "Radio" with song title
     * "Song A" gives "Radio", two line separators, then "Song A"; the status text holds five
     * lines: online or offline, current and unique listeners, peak, max, bitrate. Artist, album
     * and year are blanked so those sections hide, and the description comes from the item.
     */
    private void fillShoutcastInfo(AudioItem item, TrackMetadata metadata) {
        String statusText;

        // TrackMetadata.empty() is compared by reference, and a null metadata takes the same
        // branch; both give just the item title and an empty status so that section hides.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + newline + newline + metadata.getSongTitle() :
                    item.title;
            statusText = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            statusText = "";
        }

        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null url and for the url held in lastBad7Html; any other url counts as new and
     * gets a metadata fetch.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Called from CacheRefreshTask on its background thread; false without a cache service or a
     * non-empty name, otherwise checks on disk the path the service resolves for that name.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Moves a newly loaded or expanded playlist into the audio service while keeping the service
     * on the track it is playing. Callers have already set playlist to newPlaylist, so the matches
     * test compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different playlist is left alone and not given this one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A track not found (-1) leaves the new playlist's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, which savePlaybackState
                // later stores from playlist.playerState.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist at all, which hands the new list over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean action = false;
        final int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            action = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            String message = null;
            setShuffleMode(mode, message);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            String message = null;
            setShuffleMode(mode, message);
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                RepeatMode mode = RepeatMode.OFF;
                String message = null;
                setRepeatMode(mode, message);
                action = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(mode, message);
                action = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(mode, message);
                action = true;
            }
        }
        else if (itemId == R.id.share) {
            // Share text preference: the service's now-playing text (unless it is the no_track
            // placeholder) followed by a space and the uri of a remote current item; else a
            // description of this playlist's current item; else listening_to with the app name.
            String message = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null &&
                    item2.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }

            // Now actually do the share
            String text = message.length() == 0 ?
                    getString(R.string.listening_to, AppTheme.getAppName(Audio460601.this, themeColor)) :
                    message;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);

            action = true;
        }
        else if (itemId == R.id.refresh) {
            // Scroll position and player state are stored before re-expanding the playlist from
            // the resource arrays.
            savePlaybackState();
            expandPlaylist();
            final String event = getEventName();
            final String name = getString(R.string.Audio460601_activity_title);

            action = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                // Stop is delivered as a start command with the service's stop action to the
                // service's own class.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            action = true;
        }

        return action || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int postion) {
        int index = postion;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs voice telephony as well as ringtoneAllowed.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    public void onPause() {
    	super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }
    
	@Override
	public void onResume() {
    	super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", currentTrackText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460601_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
    	super.onStop();

        if (playlistIsExpandable && !Audio460601_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

    	if (cacheTask != null) {
    		cacheTask.cancel(true);
            cacheTask = null;
    	}

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
    public void onDestroy() {
    	if (getTrackTask != null) {
    		getTrackTask.cancel(true);
            getTrackTask = null;
    	}
    	
    	gettingTrackItem = null;

        audioService = null;

    	titleBlinker.stop();
    	super.onDestroy();
	}
    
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
     * The pause button shows only when playing is reported and the service holds this playlist;
     * exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. With the service on this playlist it enables
     * seeking, sets max to the duration, fills the time labels (a position or duration of -1 shows
     * "0:00"), schedules progressUpdater one second out while playing and forwards user drags;
     * otherwise it resets everything to 0:00 and the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's title is used only when there is no cached view, no text or
                    // just the placeholder, so a title already set by a broadcast stays.
                    if (trackTitleView == null ||
                            currentTrackText == null ||
                            currentTrackText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    String text;

                    if (position == -1) {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    else {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }

                    setCurrentTimeText(text);

                    duration = audioService.getDuration();

                    if (duration == -1) {
                        text = "0:00";
                    }
                    else {
                        text = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink();

                // Rows are redrawn so none of them keeps a playing or paused mark after playback
                // has moved to another list or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service while the activity is started and
     * applies them to the transport bar and the list; nothing happens when the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // We're only interested in players for the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws when the STATE extra is missing or not a constant
                // name, so the service must always send one.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stop resets position and buttons and clears a real title to empty, while a
                    // no_track placeholder stays as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        if (currentTrackText == null ||
                                currentTrackText.equals(getString(R.string.no_track))) {
                            // Leave as is
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;

                    // The pause button is shown already while preparing, and the position starts
                    // from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerUi restarts the one-second progress updates and sets the
                    // duration for the new track.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // The current-time label blinks while playback is paused; startTitleBlink ends
                    // the blink in the other states.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the list marks the right track and
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        currentTrackText != null &&
                        !currentTrackText.equals(getString(R.string.no_track))) {
                    // If we've been stopped and we have text about a playing track,
                    // ignore it.
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Reads the service position on each tick and reposts itself every 1000 ms while the service
     * is playing; it ends by itself once playback stops, the service is gone or onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Obtains the service through ServiceBinder's serviceRef, then refreshes the UI, hands over
     * the playlist or adopts the service's copy, and carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();

                    // An empty service receives this playlist with autoplay off, so binding alone
                    // never starts playback.
                    if (service == null || service.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(service)) {
                        // Need to sync the original playlist object
                        playlist = service;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }

                    // A requested track plays only when the service is stopped, or paused on
                    // another playlist; the request is consumed either way so it never repeats.
                    if (autoPlayTrack >= 0) {
                        // Requested by a notification or other component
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
            }

            setShuffleMode_indicatorRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the service switches to the shared "audio_cache.dat" before mergeAndDelete
     * runs on "Audio460601_cache.dat", then a new CacheRefreshTask is started with owner set
     * before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460601_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.owner = Audio460601.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            ringtoneHelper = null;
        }
    };

    /**
     * Redraws both the shuffle and the repeat indicator from the current modes.
     */
    private void setShuffleMode_indicatorRefresh() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

	/**
	 * This setter and setCurrentTimeText look their view up only once and do nothing while the
	 * view is missing.
	 */
	private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Toggled by each blink tick; decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean titleBlinkOn = false;

    /**
     * Timer whose tick alternates the current-time label between VISIBLE and INVISIBLE; started on
     * pause.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops the blink timer and leaves the label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity, which Android constructs on the main thread, so posted runnables
     * run there.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * currentTrackText is updated even when the view is missing, so later placeholder checks and
     * saved state stay correct.
     */
    private void setTrackTitle(String text) {
        currentTrackText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * An accent of -1 takes the text color of the toolbar theme when one is set; the secondary
     * color is derived from the accent through the same theme. Transport icons, title and time
     * labels get the accent and the two indicators get the secondary color.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = accent;
        }

        secondaryColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the context menu; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int setType) {
        int stringResId = 0;

        switch (setType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(stringResId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony unless the type is not a ringtone;
     * then starts SetRingtoneService with item, folder and type. Example: a device without
     * telephony asking for TYPE_ALARM proceeds, asking for TYPE_RINGTONE shows
     * unable_to_set_ringtone_on_wifi.
     */
    private void setAsRingtone(int position, int setType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // The selected position is a zero-based index into the playlist.
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio460601.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setType)),
                                Toast.LENGTH_LONG).show();
                    } else if (
                            hasTelephony() ||
                                    setType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", setType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio460601.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio460601.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio460601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio460601.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.SAVE",
                null,
                this,
                Audio460601_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460601_playlist.json");

        Audio460601_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is in milliseconds and goes to the manager as MAX_AGE_MILLISECS along with the file
     * name.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.LOAD",
                null,
                this,
                Audio460601_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460601_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying name, source, current modes and owner
     * class, and passes the four resource array ids to expand from, asking it to save afterwards;
     * the refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460601.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio460601_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio460601/playlist_45";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio460601_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460601_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460601_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460601_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460601_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460601_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The activity's list is reshuffled each time SHUFFLE is chosen; the service's list is
     * reshuffled only when there is no activity list or its order differs from the activity's. The
     * mode is committed synchronously to preferences, which getShuffleMode reads first.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color, SHUFFLE keeps the current icon in
     * the accent color, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = 0;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new mode first, then the activity playlist, the indicator and the
     * stored preference.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ALL_TRACKS the repeat icon in the accent,
     * ONE_TRACK the repeat-one icon in the accent.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Private file holding the shuffle and repeat modes; scroll and player state go to
     * getPreferences instead, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF by default whenever preferences exist, so the playlist and
     * service fallbacks are used only if getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name; a missing key reads as SEQUENTIAL.
            String shuffleMode = prefs.getString(PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleMode);
        }

        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF; stored text that is not a RepeatMode name throws.
            String repeatModeValue = prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatModeValue);
        }

        return mode;
    }

    /**
     * Example: with rows 0 to 2 cut off at the top, row 3 is the first fully visible one and 3 is
     * stored. The player state and current index are stored as well, but only when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, when no row is fully visible, is
            // stored as 0.
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == RecyclerView.NO_POSITION) {
                scrollY = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_PREF, scrollY);

                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list to the row index savePlaybackState stored, or to the top when none was
     * stored.
     */
    private void restoreScrollPosition() {
        int scrollY;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollY = prefs.getInt(LIST_INDEX_PREF, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollY);
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as context and both listeners, otherwise
     * swaps in the playlist; then restores the scroll and carries out a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio460601));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean shouldPlay =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: autoPlayTrack 2 with the service stopped plays track 2; a service
                // already playing is not interrupted, and the request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With nothing to autoplay, autoPlayPending is left as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean shouldPlay =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // OnClickListener interface

    @Override
    public void onClick(View v) {
        if (null != v) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String event = getEventName();
                    final String name = getString(R.string.Audio460601_activity_title);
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
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio460601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio460601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(com.mivorio.dev717264.app887919.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev717264.app887919.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through individual, playlist, and off
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(com.mivorio.dev717264.app887919.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(com.mivorio.dev717264.app887919.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(com.mivorio.dev717264.app887919.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without voice telephony (e.g. Wifi-only devices) report PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the read-write mounted state of external storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * back press goes to onCancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case 1:
                    setAsRingtone(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio460601.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio460601.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so this always reports
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Opens the system screen that grants this package write-settings access; the answer arrives
     * in onActivityResult under REQUEST_CODE_CAN_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        showConfirmDialog(
                getString(com.mivorio.dev717264.app887919.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * The playlist index comes from pendingRequestIndex recorded when the request started; the
     * pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * After returning from the settings screen, a granted write-settings permission continues to
     * the storage permission with the saved type and index; a refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingRequestIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int position = item.getItemId();
        Intent perform;

        if (position != -1) {
            switch (groupId) {
                // Groups 1 to 3 first need the write-settings grant, then the storage permission,
                // before setAsRingtone runs.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: {
                    if (shareAllowed) {
                        perform = null;
                        if (playlist != null) {
                            AudioItem selectedPlayable = playlist.getItem(position);
                            if (selectedPlayable != null) {
                                String message = describeItem(selectedPlayable);
                                message = message.length() == 0 ?
                                        getString(R.string.listening_to, AppTheme.getAppName(this, themeColor)) :
                                        message;

                                perform = new Intent(Intent.ACTION_SEND);
                                perform.setType("text/plain");
                                perform.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio460601.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio460601.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (perform != null) {
                            startActivity(perform);
                        }
                    }
                }
                break;

                case 6: {
                    AudioItem audioItem;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                }
                break;

                case 11:
                    if (playlist != null) {
                        AudioItem selectedPlayable = playlist.getItem(position);
                        if (selectedPlayable != null &&
                                selectedPlayable.isDownloadable() &&
                                !selectedPlayable.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // replacing one made for another download, since PendingIntents with
                            // equal intents and request codes are shared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedPlayable.title;

                            // The PLAY intent is built to be fired after the download completes:
                            // it names the track index, the playlist id and manager prefix, and
                            // carries a PendingIntent that reloads the saved playlist file first.
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460601_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio460601_PlaylistManager.createLoadIntent(this, "Audio460601_playlist.json");
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service starts the download directly; otherwise
                                // the same request goes out as a DOWNLOAD intent to
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(
                                            selectedPlayable.uri,
                                            false,
                                            true,
                                            autoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedPlayable.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                final String event = getEventName();
                                final String name = getString(R.string.Audio460601_activity_title);
                            } else {
                                Toast.makeText(Audio460601.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Queues a download without autoplay, either through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem selectedPlayable = playlist.getItem(position);
                        if (selectedPlayable != null &&
                                selectedPlayable.isDownloadable() &&
                                !selectedPlayable.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedPlayable.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(selectedPlayable.uri);
                            }
                        }
                    }
                    break;

                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedPlayable = playlist.getItem(position);
                        if (selectedPlayable != null) {
                            cacheService.cancelDownload(selectedPlayable.uri);
                        }
                    }
                }
                break;

                case 14:
                case 15: {
                    playTrack(position);
                    final String event = getEventName();
                    final String name = getString(R.string.Audio460601_activity_title);
                }
                break;

                case 16: {
                    // Pause and stop (below) act only when the chosen row is the service's current
                    // track in this playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // On the service's current track this seeks back to 0 and resets the cached size;
                // on any other track only the cached size is reset, which needs the cache service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedPlayable = playlist.getItem(position);
                        if (selectedPlayable != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedPlayable.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(selectedPlayable.uri);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Null or empty messages are ignored; the shared Toast is reused so a new message replaces the
     * text on screen.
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

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String event = getEventName();
        final String name = getString(R.string.Audio460601_activity_title);
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that position and
     * the service is bound; the service gets this playlist and a play intent with the index. If
     * the binding was lost it binds again with the same intent, otherwise the UI is refreshed
     * right away.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)"; a remote item
     * adds a space and its uri; an item without a title uses its uri or nothing. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                String album = item.album;

                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                String artist = item.artist;

                boolean hasYear = item.year != null && item.year.length() > 0;
                String year = item.year;

                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;

                        if (hasArtist) {
                            message += ", " + artist;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                } else {
                    message = title;
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                message = uri != null && uri.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * The two mode keys live in the getPrefs file, the three keys below in the per-activity
     * getPreferences file.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYER_STATE_PREF = "playerState";
    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
	
}

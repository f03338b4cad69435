/*
 * Runs a track-list player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and seek requests to a bound AudioService, then mirrors that
 * service's state in the seek bar, time labels, title and buttons. Expandable playlists are
 * loaded, expanded and saved through Audio460727_PlaylistManager, which returns its result through
 * a shared static playlist and local broadcasts that PlaylistManagerReceiver handles. A second
 * binding to AudioCacheService backs the download, delete and reset menu entries, and
 * CacheSyncTask brings cache records in line with files on disk. onStart binds both services and
 * registers three receivers, and onStop saves state, unbinds and unregisters them.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, for track row taps and for row context
 * menus. All three callbacks end up in playTrack, onContextItemSelected or intents sent to
 * AudioService. The shared fields below are written from lifecycle methods, service connections
 * and broadcast receivers, all on the main thread, and from CacheSyncTask, which reads them on a
 * background thread.
 */
public class Audio460727 extends MivorioActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                         PlaylistAdapter.ContextMenuListener  {
    // Debugging
    private static boolean debugMode = false;

    /**
     * Static, so every instance of this screen asks the same gate in shouldShowAds.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Returned by getActivityType and lowercased by getAnalyticsEventName, so "Audio" becomes
     * "audio_event" there.
     */
    private static final String TRACE_ACTIVITY_CLASS_NAME = "Audio";

    /**
     * Created in onCreate. Later methods call trackList.getAdapter() without checking trackList
     * itself, so they assume onCreate has already run.
     */
    protected RecyclerView trackList;
    /**
     * Used by savePlaybackState to read the first fully visible row and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Read from the launching intent only when there is no saved state, so a rotation does not
     * start playback a second time.
     */
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * These Bundle keys are written in onSaveInstanceState and read back in onCreate. Each key
     * must match in both places or the value is lost on recreation.
     */
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

    /**
     * Holds the AudioItem whose info was being fetched. Restoring it makes onCreate treat track
     * info as pending, so the stored playlist is reused without an age limit.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Restores lastBadHtml, the stream address whose info query came back empty, so it is not
     * queried again after recreation.
     */
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Restores whether the info dialog was open; it also counts as pending track info in onCreate.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Keys for the track info text and scroll offset, so a recreated info dialog shows the same
     * content at the same scroll position.
     */
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog with this id is what starts the info fetch, because onPrepareDialog
     * launches the task when it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One file name serves save, load and expand requests, so the playlist manager reads and
     * writes the same stored playlist for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio460727_playlist.json";

    /**
     * Null until onCreateOptionsMenu finds a refresh entry, and set to null again when refresh is
     * not needed. When it is null, toggleRefreshProgress only records a deferred start.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed. onCreateOptionsMenu then
     * starts the spinner, and the flag survives recreation through the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps or
     * removes the refresh entry.
     */
    private boolean refreshNeeded;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Set true by showTrackInfo and false when the info dialog is confirmed or cancelled.
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The info fields live on the activity rather than on the dialog so they can be saved and
     * restored. In the shown code, showTrackInfo resets artist, album and year to empty strings,
     * and onCreate can restore them from the Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured on save and applied with a posted
     * scrollTo once the description is set.
     */
    int trackInfoScrollY;

    /**
     * Non-null while info is being fetched for this item. showTrackInfo, the progress dialog's
     * cancel, an asset open failure and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch currently in progress. Listeners compare against it so that results from a task
     * that was replaced or cancelled are dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write made while a task callback runs on another thread is visible to the
     * main thread that calls isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Created lazily by showToast and then reused, so quick toggles of shuffle or repeat update
     * one Toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * These defaults hold until applyThemeColors replaces them. The indicator methods read
     * accentColor for active modes and secondaryColor for inactive ones.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int backgroundColor;

    /**
     * Local broadcasts from AudioService, SetRingtoneService and the playlist manager arrive
     * through this manager. It is set in onCreate before onStart registers receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A copy of the title text, kept even when the title view is missing. Several branches compare
     * it with R.string.no_track to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * serviceBound becomes true once the connection callback runs. bindRequested stops onStart
     * from binding again while a bind is still on its way. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy. Most
     * methods check it for null because it is also null before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The cache service reference is set on connection. CacheSyncTask is started from that
     * callback and cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which context menu entries and options menu items are offered and whether
     * the matching actions run.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader pendingRequest;

    /**
     * Flipped by each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with no Looper argument while the activity is built on the main thread, so posted
     * runnables run on the main thread. Task callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A value of -1 means the theme id has not yet been read from AppTheme. onCreate fills it, and
     * it is passed to AppTheme.getAppName for share text.
     */
    int accentIndex = -1;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1 for none. onServiceConnected or setupTrackList
     * consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Whether the track resources describe a playlist that needs expanding. It decides between
     * asynchronous loading and an in-place build, and onStop uses it to choose whether to save.
     */
    private boolean playlistExpandable;
    private boolean configChanging;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * This screen's playlist. When the service already holds an equivalent playlist, this field is
     * pointed at the service's instance so both share one current index and order.
     */
    private Playlist playlist;

    /**
     * The request code and track row of a sound change that is waiting for a permission answer. A
     * value of -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These codes are reused as permission request codes, so onRequestPermissionsResult can map
     * each one back to a RingtoneManager sound type.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    /**
     * The playlist goes to the manager through a static shared slot rather than an intent extra.
     * It is stored before startService so the slot is filled when the service handles the SAVE
     * action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.action.SAVE", null,
                this, Audio460727_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio460727_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAgeInMSecs limits how old a stored playlist may be and still be used. Callers pass 0 to
     * accept any stored copy and 86400000 for one day.
     */
    private void loadPlaylist(long maxAgeInMSecs) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.action.LOAD", null,
                this, Audio460727_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMSecs);

        startService(intent);
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist considers equal
     * to ours. Most UI updates check it so that playback started by another playlist is not shown
     * here.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Defines callback for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs the following steps in order: keep the service, refresh the controls, resume
        // blinking if paused, settle which playlist instance is used, then handle a pending
        // auto-play and redraw the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before refreshPlaybackUi so that a playTrack call made later in this callback
            // sees a bound service and refreshes the UI instead of binding again.
            serviceBound = true;

            // Update display elements
            refreshPlaybackUi();

            // If the service is paused on our playlist when we reconnect, the time label starts
            // blinking again, just as it does after a Paused broadcast.
            if (audioService != null && isPlaylistActive()
                && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Audio service may already hold an instance of our playlist. If so, we
                    // use its playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service playlist that is null or empty counts as none, so our playlist is
                    // installed. A non-empty one is adopted only when it is the same playlist.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance keeps its current index and shuffle
                            // order, and the adapter is pointed at it so the rows show the track
                            // that is playing.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(debugMode);

                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            // Possible that we are still being created.
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // The service has no usable playlist, so it gets ours without playback
                        // starting. startPosition and setAutoPlay are set to the same values on
                        // every path that hands it a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(debugMode);
                    }

                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist. For example, launching with index 3 while the service is paused on
                    // this same playlist plays nothing, and the index is still dropped.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        // Cleared whether or not playback started, so the intent's track index
                        // takes effect at most once.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service when no saved preference is read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service starts a sync of cache states for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch to the shared cache and merge in this activity's cache.
            cacheService.switchCache("audio_cache.dat");
            // The screen's own cache file is folded into the shared cache named on the line above,
            // so switchCache must run before this merge.
            cacheService.mergeAndDelete("Audio460727_cache.dat");
            // A fresh task runs on each connection. Its activity field has to be set before
            // execute because doInBackground reads every field through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460727.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing pendingRequest here drops any playlist request tied to the lost cache
            // connection.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the label. Starting with blinkState false, the first tick hides the
        // label and sets the flag true, and the next tick shows it again. Ticks do nothing while
        // currentTimeView has not been found.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Reposts itself every 1000 ms for as long as the service reports playing, so the loop ends by
     * itself on pause or stop. It does nothing once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report. The label then falls
                    // back to "0:00" instead of formatting -1.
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
     * The refresh entry's action view serves as the busy indicator. If the options menu has not
     * been built yet, the request is stored in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void toggleRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void clearRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop nulls it. With an active playlist
     * it syncs range, position, times, title and buttons. Otherwise it resets everything to the
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Duration and position are read only after the service is prepared. Before that
                // the bar stays at 0 while still being enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is known yet, no text was set,
                    // or the placeholder is shown. An error message or stream title already on
                    // screen is left in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String progressText;
                    // For example, a position of 75000 is shown as whatever TimeFormatter.format
                    // gives for it, while -1 sets progress 0 and shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    String totalText;
                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown, so the total label shows "0:00".
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }

                    setTotalTimeText(totalText);

                    // Starts the once-a-second progress loop when the service is already playing
                    // at the time of this refresh.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. It captures nothing from this
                // call, so replacing it does no harm.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check keeps the code's own setProgress calls from the
                        // progress loop from seeking the service. The label follows a drag even
                        // when another playlist is playing, but the seek is sent only when ours is
                        // active.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing here
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing here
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
                stopTitleBlink();

                // Update the track list icon
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When showPlay is true the play button is hidden and the pause button is shown. For example,
     * isPlaying true while the service plays another playlist gives showPlay false, so play stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay;
        if (isPlaying && isPlaylistActive()) {
            showPlay = true;
        } else {
            showPlay = false;
        }

        // Button views are looked up on first use and cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up lazily and cached. The method does nothing if the layout has no current-time view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title is saved and restored
     * across recreation anyway.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)  {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode set the shuffle icon with the secondary tint. SHUFFLE
     * changes only the tint to the accent color and keeps whatever drawable the button already
     * shows.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            Drawable shuffleDrawable;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(shuffleDrawable);
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffle.setImageDrawable(shuffleDrawable);
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. The
     * active modes are tinted with the accent color and OFF with the secondary color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            Drawable repeatDrawable;
            switch (mode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatDrawable);
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(repeatDrawable);
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatDrawable);
                    // The second setColorFilter call replaces the filter set by this one, so the
                    // accent tint is what remains.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(repeatDrawable);
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Lowercases the trace name and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return TRACE_ACTIVITY_CLASS_NAME.toLowerCase() + "_event";
    }

    /**
     * Order matters here. The control views are inflated from the stub before the buttons are
     * looked up, the track list exists before any path calls setupTrackList, and saved state is
     * read before the playlist load age is chosen.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers all three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460727_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Hide the stub if the controls could not be inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            // With a layout resource set, inflate returns the new view. If it returns null, the
            // stub is hidden.
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control found in the inflated layout gets this activity as its click listener, and
        // onClick tells them apart by view id. Missing views are skipped.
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

        // setHasFixedSize tells RecyclerView that content changes do not alter the list's own
        // size, which lets it skip some layout passes.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Read once. The -1 check keeps the value from being read again.
        if (accentIndex == -1) {
            accentIndex = AppTheme.getThemeId(this);
        }
        // True when the info dialog was open or a fetch was running before recreation. In that
        // case the stored playlist is reused whatever its age, so the track the dialog refers to
        // is still there.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            // A restored item means a fetch was interrupted. Showing DIALOG_GETTING_TRACK_INFO
            // again runs the fetch for it.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            // Puts the saved title back on screen right away, before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These restored flags decide whether the refresh entry stays in the menu and whether
            // its spinner starts when the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh launch reads the auto-play index. After recreation the Bundle governs and
        // autoPlayTrack keeps its field default of -1.
        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null && savedInstanceState == null) {
            autoPlayTrack = autoPlayIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            autoPlayIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared on every create.
        autoPlayPending = false;

        // Three paths: an expandable playlist is loaded asynchronously; a fixed playlist is built
        // in place from the resource arrays; if the manager is already busy, this screen only
        // waits for its broadcast.
        if (!Audio460727_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio460727_track_types,
                R.array.Audio460727_track_files);
            // An expandable playlist is requested from storage with a maximum age: 86400000 ms
            // equals 24 x 60 x 60 x 1000, one day, or 0 to accept any stored copy while track info
            // is being restored.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reuse the stored playlist when restoring track info, otherwise
                // only if it is less than a day old.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The fixed playlist is built from parallel resource arrays of files, titles,
                // descriptions and types. onPrepareDialog also uses this name string as the asset
                // folder when no playlist exists yet.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio460727/playlist_163";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                    .addTracks(this,
                        R.array.Audio460727_track_files,
                        R.array.Audio460727_track_titles,
                        R.array.Audio460727_track_descriptions,
                        R.array.Audio460727_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from saved preferences, so a rebuilt playlist keeps the user's last
                // shuffle and repeat choice.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // Records this class as the playlist's owner.
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // The fixed playlist is ready at once, so the list is filled now instead of
                // waiting for a broadcast.
                setupTrackList();
            }
        } else {
            // The manager is already working on a request, for example one from before recreation.
            // Its result arrives through PlaylistManagerReceiver once onStart registers it.
            // Expandability is recomputed only on a fresh start, and otherwise the restored value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460727_track_types,
                    R.array.Audio460727_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While an expansion runs, the refresh spinner is shown. The request is deferred if
            // the menu does not exist yet.
            if (Audio460727_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        // Volume keys set volume for music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fills the content ad slot.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Setting a sound needs external storage mounted. setTrackAsSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460727_activity_title);
    }

    /**
     * Negative positions are ignored. For example, an adapter position of -1 for a row that is
     * being removed does not reach playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio460727_activity_title);
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position;
     * onContextItemSelected decodes both. For example, Share on row 4 is added as group 4 with
     * item id 4. Nothing is added when the position is outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, so group 6 always refers to
                // a real track.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices that report no phone type, matching the
            // check repeated in setTrackAsSound.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu: the item id is the row position and the
     * group id picks the action. Items with id -1 and unknown groups go to the superclass. Groups
     * 11 through 19 cover download, playback and cache entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track position is stored in the item id.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Only the pause and stop groups set this intent. It is started after the switch.
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound is a two-step permission chain: system write-settings access
                    // first, then storage access in requestStorageForSound.
                    if (canWriteSettings()) {
                        requestStorageForSound(SET_RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                    }
                }
                break;
            case 2: // Notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(SET_NOTIFICATION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(SET_ALARM_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    // The share text is the item's now-playing text. If that text is empty, the
                    // fallback names the app.
                    Intent shareIntent = null;
                    AudioItem shareItem;
                    if (playlist != null) {
                        shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            String shareText;
                            if (nowPlayingText.length() != 0) {
                                shareText = nowPlayingText;
                            } else {
                                shareText = getString(R.string.listening_to,
                                    AppTheme.getAppName(this, accentIndex));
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
            // Remembers the item and shows the progress dialog. Its onPrepareDialog starts the
            // fetch, and showTrackInfo later replaces that dialog with the info dialog.
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play: a play intent for AudioService is wrapped in a PendingIntent and
            // given to the cache service to fire when the file is ready. Live streams and items
            // that cannot be downloaded are skipped.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem asset = playlist.getItem(position);
                    if (asset != null && asset.isDownloadable() && !asset.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones. PendingIntent matching ignores extras, so reusing a code could
                        // return an older intent carrying an older track index.
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = asset.title;
                        Intent audioIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                            this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio460727_PlaylistManager.getActionPrefix());
                        // A title extra is added only when the title is non-empty.
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent = Audio460727_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Lets the service reload the playlist.
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

                        // Started by the cache service once the download completes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly. Otherwise it is
                            // started with an intent carrying the same uri, autoplay flag and
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(asset.uri, false, true, pendingIntent);
                            } else {
                                // Let the service queue the download.
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", asset.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio460727_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path without an autoplay intent: the file is only queued.
            case 12: // Download
                if (playlist != null) {
                    AudioItem saveItem = playlist.getItem(position);
                    if (saveItem != null && saveItem.isDownloadable() && !saveItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(saveItem.uri);
                        } else {
                            // Let the service queue the download.
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", saveItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service and has no intent fallback, so this does
            // nothing while the service is unbound.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, just as a tap on it does.
            case 14: // Play
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getString(R.string.Audio460727_activity_title);
                break;
            // Pause and stop act only when our playlist is the service's and this row is its
            // current track. A menu opened on any other row sends nothing.
            case 16: // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(debugMode);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(debugMode);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            // Reset: if the row is the service's current track, playback seeks to 0 and the cache
            // size is zeroed; for other rows only the cache size is zeroed. The list is redrawn
            // only if something changed.
            case 18: // Reset position to the beginning
                boolean adapterChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(debugMode);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        adapterChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        adapterChanged = true;
                    }
                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting uses the bound cache service when available and otherwise starts the
            // service with a DELETE intent for the same uri.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            // Let the service delete the file.
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCache(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }
        if (intent != null) {
            startService(intent);
        }
        // Every group handled in the switch returns true, including ones where a precondition
        // failed and nothing happened.
        return true;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
     * systems need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Permission automatically granted pre M
            return true;
        }
    }

    /**
     * Remembers the request and row, then asks through a confirm dialog. OK opens the system
     * write-settings screen with request code 50, which onActivityResult handles. Cancel, back or
     * any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;

        String alertText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(alertText,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog registers the same listener for both buttons, so which
                    // tells OK from Cancel.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access was granted and a
     * request is pending, the chain continues to the storage check. If it was refused, the pending
     * request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission granted. Continue setting the sound.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageForSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Three outcomes: with storage permission already granted the sound is set at once; otherwise
     * an explanation dialog or a direct request follows. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was wanted.
     */
    private void requestStorageForSound(int requestCode, final int position) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String alertText = getString(R.string.file_save_permission_request);
                showConfirmDialog(alertText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio460727.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type. A code outside the three
                // falls through, and the pending fields are cleared anyway.
                case SET_RINGTONE_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The row comes from pendingTrackIndex because the answer arrives asynchronously. A grant is
     * recognised only from a non-empty result whose first entry is granted. The pending fields are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a reported PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns null for a missing playlist or an out-of-range index, so callers can report one
     * error either way.
     */
    private AudioItem getTrackToPlay(int position) {
        //noinspection SimplifiableIfStatement
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    /**
     * Checks in order: mounted storage, a playlist, a real item, not a live stream, and telephony
     * for ringtones. Each failure shows a toast and stops. The service then receives the item, the
     * playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int soundType) {
        Intent intent;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = getTrackToPlay(position);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without telephony cannot use a ringtone.
                if (!isTelephonyAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The folder is passed along with the item because asset uris are relative to it.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps or removes share and refresh according to their flags. When refresh stays, a spinner
     * request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set to null when refresh is removed, which makes later
        // toggleRefreshProgress calls defer again.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and stops the blink timer, so no callback or tick touches this
     * activity after it is destroyed.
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
     * Checks the radio entries from the current modes. Any shuffle mode other than SEQUENTIAL
     * checks "on", and any repeat mode other than ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int checkedItemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(checkedItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                }
                subMenuItem = subMenu.findItem(checkedItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. done stays false for the two shuffle entries and for repeat
     * entries when there is no playlist, so super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text: listening_to with its title, then a
                // space and the uri when the item is remote. For title T and remote uri U the text
                // is listening_to(T) followed by " U".
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing gave any text, the share names the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppTheme.getAppName(this, accentIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                done = true;
                break;
            case R.id.stop:
                // Send stop intent
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                done = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            // The list position is saved before expanding so it can be restored when the new
            // playlist is shown.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio460727_activity_title);

                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialog, the refresh entry and the title. The
     * scroll offset is captured only while the info dialog is open and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable(INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(INSTANCE_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * On return to the screen an expandable playlist is refreshed. An EXPANDED status triggers a
     * new expansion, and SAVED reloads the stored copy if it is under one day old. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460727_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Only expand if playlist is older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then wraps it in
     * listening_to. Artist A and album B give "Song (A, B)", album B alone gives "Song (B)", and
     * no parts give "Song". A remote item adds a space and its uri. With no title, the uri alone
     * is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasLine1 = (artist != null && artist.length() > 0);
                boolean hasLine2 = (album != null && album.length() > 0);
                boolean hasLine3 = (year != null && year.length() > 0);

                nowPlayingText = item.title;
                if (hasLine1 || hasLine2 || hasLine3) {
                    nowPlayingText += " (";
                    if (hasLine1) {
                        nowPlayingText += artist;
                        if (hasLine2) {
                            nowPlayingText += (", " + album);
                        }
                        if (hasLine3) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasLine2) {
                        nowPlayingText += album;
                        if (hasLine3) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasLine3) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Seeds the manager's shared slot with an empty playlist that carries the name, source and
     * current modes, and passes the resource array ids so the manager can add tracks.
     * SAVE_AFTER_EXPANDING asks it to store the result. The spinner shows until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio460727_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio460727/playlist_163";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio460727_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460727_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460727_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460727_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460727_track_types);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        toggleRefreshProgress();
    }

    /**
     * A value of -1 derives the accent from the toolbar theme's text color. If the theme lacks a
     * toolbar theme, accentColor keeps its previous value. secondaryColor is derived from the
     * accent, then both tints are applied to every control found.
     */
    private void applyThemeColors(int colorIn) {
        int color = colorIn;
        if (color == -1) {
            // Derive the accent color from the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(toolbarContext);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // secondaryColor starts as the accent so that it has a value even when no toolbar theme is
        // set.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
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
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A value of -1 for either argument means "no change" for the background and "derive from
     * theme" for the accent.
     */
    @Override
    protected final void applyColors(int colorParam, int accentParam) {
        int color = colorParam;
        if (color != -1) {
            backgroundColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        int accent = accentParam;
        applyThemeColors(accent);
    }

    /**
     * Applies the mode to our playlist and to the service's. The service's is reshuffled only if
     * its order differs from ours, so an instance we share with the service is not shuffled twice.
     * The choice is stored for the next visit and an optional toast confirms it.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Create a new shuffle order unless the service playlist already shares ours.
                boolean needsNewShuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (needsNewShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Store preference for the next time the player is opened.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the service, our playlist and the indicator, then stores the mode so getRepeatMode
     * returns it on later visits.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Store preference for the next time the player is opened.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Empty or null messages are ignored. Otherwise the shared Toast gets new text and is shown
     * again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Binds AudioService and AudioCacheService once per start and registers the three local
     * receivers, each only if its field is null. onStop nulls them again, so every start registers
     * a fresh set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the player type from preferences.
        playerMode = PodcastPreferences.getPlayerType(this);

        // connect to the audio service
        if (!serviceBound) {
            // bindRequested covers the time between bindService and onServiceConnected, so a quick
            // second onStart does not bind twice.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                                this, AudioService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // The cache service is bound together with the audio service, so the single unbind
                // block in onStop releases both.
                bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // Create intent filter
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register audio service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register set ringtone receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Create intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register playlist manager receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Initialize the playback UI as much as possible before binding is complete
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops the cached views so the next
     * refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460727_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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

        // With seekBar null, a progress tick that is already posted does nothing, so the loop
        // stops while the screen is hidden.
        trackTitleView = null;
        seekBar = null;

        clearRefreshProgress();
    }

    /**
     * Prefers the saved preference. Because a missing key yields OFF, the playlist and service
     * fallbacks are reached only when no SharedPreferences object comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode. A missing key yields SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Holds the REPEAT_MODE and PLAYLIST_MODE keys written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getPlayerPreferences();
        RepeatMode mode = null;
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getPlayerPreferences();
        ShuffleMode mode = null;
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    // Audio list state preferences
    private static final String PREF_CURRENT_PLAYER_STATE = "playerState";
    /**
     * Keys in this activity's own preferences file from getPreferences, separate from the player
     * preferences file.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_FIRST_VISIBLE_INDEX = "listIndex";

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_FIRST_VISIBLE_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the list position and, when a playlist exists, its player state name and current
     * index, which may be -1.
     */
    private void savePlaybackState() {
        // save list position, player state and current track
        if (layoutManager != null) {
            // When no row is fully visible, as with an empty list, 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_FIRST_VISIBLE_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_CURRENT_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // This class is specific to AudioService events
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * Every broadcast is ignored unless our playlist is the one the service is playing.
         * Because Enum.valueOf throws on null or an unknown name, a STATE_CHANGED broadcast
         * without a valid state extra throws.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only respond to notifications meant for us.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // While preparing, the pause button shows at once and the position resets,
                    // before any audio plays.
                    case Preparing:
                        String trackTitle;
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs a full refresh, which also starts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label. Playing,
                    // Preparing or Stopped stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // On stop the title is cleared to an empty string unless it is the no-track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the track list icon
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Show error message
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * After stopping the timer the label is made visible, so it is not left hidden halfway through
     * a blink.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // This class is specific to AudioCacheService events.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // This class is specific to SetRingtoneService events
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        /**
         * Both ringtone actions are received and no action is taken.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // This class is specific to playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * Handles the playlist manager's results. LOADED and EXPANDED install the shared playlist
         * with the current modes, NOT_LOADED falls back to expansion, and an expansion error stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because afterwards the
                // comparison would be against the new playlist. A service with no playlist also
                // counts as using ours.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460727_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over into the new playlist before the
                    // list is rebuilt from it.
                    syncServicePlaylist(playlist);

                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back to the file with its new modes.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes blinking if the service is paused on the newly installed playlist.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy, for example one older than the requested age, so the
                // playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like PLAYLIST_LOADED, but with no save here, since the expansion request asked
                // the manager to save, and with no playback refresh. The spinner is cleared even
                // when no playlist arrived.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460727_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                clearRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws on a status name that PlaylistStatus does not contain. Only
                // ERROR_EXPANDING has a visible effect.
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            clearRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a new playlist to the service, keeping the service's current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match ours (callers have just set our field to
        // newPlaylist) but is the same playlist, the service's current track is found again in the
        // new one. For example, item X at old index 5 and at new index 2 makes index 2 current. A
        // different playlist in the service is left as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.prepare();
                if (!oldServicePlaylist.matches(playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldServicePlaylist.getCurrentIndex();
                    // The old index is trusted only when its item is still what the service plays.
                    // Otherwise the track is searched by item, then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrackItem = audioService.getCurrentItem();
                        if (oldTrackItem != null) {
                            // Try finding the track by item first, then by its uri.
                            trackIndex = newPlaylist.indexOf(oldTrackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldTrackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new playlist whenever the
                // service already had one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Shows the playlist in the track list and handles a pending auto-play request.
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            // Set item look and click handler
            trackList.setAdapter(new PlaylistAdapter(this, itemClickListener, this, playlist, R.layout.audio_list_row_audio460727));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usedServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts playback only when the service is stopped or paused on a different
                // playlist, so a playing or paused session of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !usedServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean usedServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !usedServicePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the row current, then sends a PLAY intent with that index. Nothing is sent without a
     * service or an adapter item at the position. If the service is not bound, the same intent is
     * also used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem asset = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            asset = (AudioItem) adapter.getItem(position);
        }

        if (asset != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(debugMode);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);

            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * False without a bound cache service or a file name. Otherwise it checks whether the path the
     * cache service gives for the name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True only for a non-null address that differs from lastBadHtml. For example, with
     * lastBadHtml equal to U, U gives false and a different address gives true.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch fields first, so later callbacks from that task fail their equality check.
     * The dialog swap and the text fields are then set on the main thread through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Empty metadata gives just the item title and no listener statistics, so that
                    // section is hidden.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title from the metadata goes below the item title, separated by a
                        // blank line.
                        String titleLine = item.title;
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = titleLine + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = titleLine;
                        }
                        // A non-zero status reads as online. The other lines format listener
                        // counts and bitrate from the metadata.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons get the same click handler, which checks which. Back or an outside touch goes
     * to the cancel handler instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener clickHandler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Managed dialogs are created once per id and prepared again on each show. Closing the info
     * dialog either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        LayoutInflater inflater;

        switch (id) {
        case DIALOG_TRACK_INFO:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the task and clears the item. Without a running
            // task, nothing is cleared.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, rule and text when empty. For
     * the progress dialog, starts the fetch that matches the item: a stream query, an asset read
     * or a remote read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    // Each section's heading, line and text are shown or hidden together, so an
                    // empty field leaves no stray label.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Applies the offset saved in onSaveInstanceState, or 0
                                        // for a fresh dialog.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // No item means there is nothing to fetch, and the dialog is removed in the last
                // branch.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose address already returned empty info is not queried again.
                        // It gets empty metadata at once. For example, with lastBadHtml equal to
                        // its uri, the dialog shows only the title.
                        if (!isNewBadHtml(audioItem.uri)) {
                            TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(audioItem, metadata);
                        } else {
                            trackInfoItem = audioItem;

                            TrackInfoTask.Listener consumer = new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackMetadata metadata) {
                                    final TrackInfoTask task = trackInfoTask;
                                    final String url = audioItem.uri;
                                    // A result identical to TrackMetadata.empty() records the
                                    // stream address as bad before the dialog is shown.
                                    if (task == trackInfoTask) {
                                        if (metadata == TrackMetadata.empty()) {
                                            // Remember the stream so it is not queried again.
                                            lastBadHtml = url;
                                            metadata = TrackMetadata.empty();
                                        }
                                        showTrackInfo(audioItem, metadata);
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(consumer);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener consumer = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final TrackMetadata metadata) {
                                // The task is captured when the callback runs and compared again
                                // inside the posted runnable, so a result is dropped if the fetch
                                // was cancelled or replaced in between.
                                final TrackInfoTask task = trackInfoTask;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (task == trackInfoTask) {
                                                showTrackInfo(audioItem, metadata);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened through the asset manager, prefixed with the
                        // playlist's asset folder. Example: folder "a" and uri "t.mp3" open
                        // "a/t.mp3". Before the playlist has loaded, the screen's own folder is used.
                        if (audioItem.isAsset()) {
                            // The task is stored before openFd so that a failure can clear it
                            // together with the item.
                            AssetInfoTask task = new AssetInfoTask(consumer);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Audio460727/playlist_163";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read from their uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(consumer);

                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Removed only if no new fetch set trackInfoItem before the post
                                // ran.
                                if (trackInfoItem == null) {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared gate with the argument "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return TRACE_ACTIVITY_CLASS_NAME;
    }

    /**
     * Loads the banner again into the content slot after the superclass reload.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        // Supplies audio_main, which holds the controls stub, the recycler and the ad slot looked
        // up later.
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control buttons by id. Play hands the service our playlist and its current
     * index. Prev and next go to the service only when our playlist is active, and otherwise just
     * move the local index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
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
                    // Without a playlist, index 0 is sent. With one, its current index is sent as
                    // is, which may be -1.
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getString(R.string.Audio460727_activity_title);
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Brings the cache state of the playlist items up to date.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute. The task reads the activity's playlist and both services through
         * this reference on a background thread.
         */
        Audio460727 activity;

        /**
         * Runs two passes depending on whether the audio service is bound. Each corrects cache
         * records: a downloaded flag without a file is cleared, and a DOWNLOADED state with a file
         * sets the flag. Returns whether any record changed. Checking isCancelled each iteration
         * lets onStop end the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Read preferences
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean usedServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used in
                    // place of a current item.
                    AudioItem playingItem = (usedServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlaying = item.isSameAs(playingItem);
                        if (activity.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // The downloaded flag is cleared when caching is off or the file
                                // is gone.
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items are
                            // handed to the download queue again.
                            if (autoDownload && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!usedServicePlaylist || !isPlaying)) {
                                // Stop items the service is not playing.
                                activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // The item the service is playing gets PLAYING, STREAMING or PAUSED from
                        // the service. In any other service state its record is left unchanged.
                        if (usedServicePlaylist && isPlaying) {
                            // Update cache state based on audio service playing state
                            CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheState.STREAMING;
                                } else {
                                    status = CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, status);
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the download state is checked.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean playlistChanged = (Boolean) changed;
            if (!isCancelled() && playlistChanged && activity.trackList != null) {
                // Update the track list icon
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

/*
 * An Android activity that lists a fixed set of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, with a bound AudioCacheService for downloads. onStart binds both
 * services and registers local broadcast receivers. onServiceConnected reconciles the activity's
 * playlist with the service's, and the receivers keep the seek bar, times, title and play/pause
 * buttons in step with the service. The playlist is built straight from resource arrays or
 * obtained from Audio460619_PlaylistManager through LOAD, EXPAND and SAVE intents, whose results
 * come back as broadcasts plus a static hand-off. onStop saves, unbinds and unregisters.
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
 * Acts as click listener for the player buttons and as the adapter's row-click and context-menu
 * callback. Each row's context menu puts the track's position in the menu item id, so every
 * handler here works from a playlist index.
 */
public class Audio460619 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the private SharedPreferences file that getPrefs opens. It holds the PLAYLIST_MODE
     * and REPEAT_MODE keys, each storing an enum constant's name() so it can be read back with
     * valueOf.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev717264.app887919.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They carry the
     * track-info dialog contents, the refresh-action flags and the now-playing text across
     * activity recreation.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * Launch-intent extra holding a track index to start playing once both the playlist and the
     * service are ready. onCreate reads it only when there is no saved state, so recreating the
     * activity does not restart playback; -1 means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it or starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the activity's own getPreferences store, written by saveListState. restoreScroll
     * reads back the list index; the player state and current track are stored alongside it.
     */
    private static final String LIST_INSTANCE_STATE_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Maximum age in milliseconds passed when loading the saved playlist: 24 × 60 × 60 × 1000 =
     * 86,400,000, so the limit is one day.
     */
    private static final long PLAYLIST_STATUS_EXPIRATION = 86400000L;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from codes 1 to 3, which setAsSound uses as storage-permission request codes, so the two
     * result paths cannot be confused.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CTXGROUP_ALERT_SOUNDS = 1;
    /**
     * Context menu group ids. onCreateItemContextMenu adds groups 1 to 4 and 6, each item carrying
     * the row position as its id. onContextItemSelected switches on the group and handles the
     * remaining groups as well.
     */
    private static final int CTXGROUP_NOTIFICATION_SOUND = 2;
    private static final int CTXGROUP_ALARM_SOUND = 3;
    private static final int CTXGROUP_SHARE = 4;
    private static final int CTXGROUP_TRACK_INFO = 6;
    private static final int CTXGROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int CTXGROUP_DOWNLOAD = 12;
    private static final int CTXGROUP_UNDOWNLOAD = 13;
    private static final int CTXGROUP_PLAY = 14;
    private static final int CTXGROUP_PLAY_AND_UNDOWNLOAD = 15;
    private static final int CTXGROUP_PAUSE = 16;
    private static final int CTXGROUP_STOP = 17;
    private static final int CTXGROUP_RESET_PLAY_POSITION = 18;
    private static final int CTXGROUP_DELETE_MEDIA_FILE = 19;

    private static boolean defaultEnabled = true;
    /**
     * One gate instance shared by every instance of this activity; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Created once by showToast and then reused with new text, so quick successive messages
     * replace one another instead of queueing separate toasts.
     */
    private Toast toast = null;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    // Audio playback components
    private String nowPlayingText;
    /**
     * The activity's current playlist, also given to the adapter. It is replaced when the manager
     * broadcasts a loaded or expanded playlist. In onServiceConnected it becomes the service's own
     * instance when both describe the same playlist, so later changes through the adapter reach
     * the service too.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. It stays null until then and is cleared in
     * onDestroy, which is why almost every use checks it first.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound turns true when the connection arrives; bindRequested turns true as soon as
     * bindService is called. Together they stop onStart from binding twice while a connection is
     * still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Kept so saveListState and restoreScroll can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Cache playback components
    private Audio460619_CacheSyncTask cacheTask;
    /**
     * Set from the cache binder. While it is null, download, delete and play-and-download requests
     * are sent to the cache service as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Theme id, filled from AppTheme in onCreate while it is -1. It is used to look up the app
     * name for share text when no track can be described.
     */
    int toolbarTheme = -1;

    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index to play once the playlist and service are both present; -1 means none.
     * refreshList or onServiceConnected consumes it, whichever finds both ready first, and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once the playlist and service are ready; onCreate clears it, and
     * both autoplay paths clear it after use.
     */
    private boolean playlistLoadPending;

    /**
     * Whether the resource-defined tracks need the playlist manager to expand them. It decides
     * between loading and building the playlist directly in onCreate, and gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu. showProgress remembers a
     * spinner request made before the menu existed, so onCreateOptionsMenu can start the spinner
     * later.
     */
    private boolean needRefreshAction;
    private boolean showProgress;
    /**
     * Set by onCreateOptionsMenu when the refresh item is kept, otherwise null; startRefreshing
     * and stopRefreshing expand or collapse its action view.
     */
    private MenuItem refreshItem;
    private PlaylistLoader pendingCallback;

    // Pending permission request
    private int pendingPermissionType = -1;
    /**
     * With pendingPermissionType above, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track are waiting on a permission or settings result. Both are -1 when
     * nothing is pending, and every result path resets them to -1.
     */
    private int pendingTrackIndex = -1;

    // Features offered in the menus
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen, so turning one off removes the entry and blocks the action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    // Track info dialog members
    boolean showingTrackInfo;
    /**
     * The track-info layout inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the track-info dialog, set by showTrackInfo or restored from the bundle. In
     * onPrepareDialog a null or empty field hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. It is captured on save and reapplied by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Track whose metadata is being fetched. It is non-null while the progress dialog is up, and
     * it is saved as a Parcelable so the fetch can be restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled from the progress dialog's cancel listener and
     * from onDestroy, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when they are equal, onPrepareDialog skips
     * the network fetch and shows empty metadata. Declared volatile so a write from any thread is
     * visible to the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Local broadcast manager through which the three receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created without an explicit Looper, so it posts to the thread that built the activity;
     * track-info results are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;

    /**
     * Tints for the controls, starting as white at alpha 0xDF until applyTheme derives them from
     * the toolbar theme. Indicators use activeColor when a mode is on and inactiveColor when it is
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int backgroundColor;

    /**
     * Flipped on each blink tick; the view is shown when this was true before the flip and hidden
     * otherwise.
     */
    private boolean blinkVisible = false;

    // Our connection to the service which handles playback.
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once the audio service binds. It refreshes the controls, blinks the time if this
        // playlist is paused, then makes the activity and service share one playlist and starts
        // any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The reference held by the binder can yield null, so audioService may still be null
            // here; the blocks below check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the time
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Make sure we're working with the same playlist instance as the
                // service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a different non-empty playlist, neither side changes; the
                // activity keeps showing its own list while the service goes on with its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service is playing the same playlist,
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update the playlist, but don't restart
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Now change the adapter so all future changes affect
                        // the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it receives the activity's,
                    // with autoplay off so nothing starts until a track is chosen.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes precedence over playlistLoadPending. Both are cleared so
                // playback starts at most once. As in refreshList, the track plays only when the
                // service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // Indicators are refreshed here because the service is one of the fallbacks
            // getShuffleMode and getRepeatMode consult.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache service first switches to its current cache file and merges in the older one,
        // and only after those calls the sync task starts, so the sync reads the state they leave.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460619_cache.dat");
            // A fresh task is created on each connection because an AsyncTask can run only once.
            // onStop cancels it.
            cacheTask = new Audio460619_CacheSyncTask();
            cacheTask.activity = Audio460619.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag also drops pendingCallback.
            cacheBound = false;
            pendingCallback = null;
        }

    };

    /**
     * Each tick toggles the current-time view between visible and invisible, which makes a paused
     * position blink. resetBlinker stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself after 1000
     * ms for as long as the service reports playing, so the loop ends by itself after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means none is available; the label shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise showProgress is set
     * so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
        else
            showProgress = true;
    }

    /**
     * Collapses the spinner if the menu exists and clears any pending start, so a late menu build
     * does not begin spinning.
     */
    private void stopRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        showProgress = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop drops it. When the service is
     * playing this playlist, it enables and syncs the seek bar, times, title and buttons and
     * returns early. Otherwise it resets everything to an idle state showing the no-track text.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when no title view is cached,
                    // no text is stored, or the placeholder is showing. Other titles set by
                    // broadcasts stay; playTrack clears trackTitleView to force a refresh.
                    if (trackTitleView == null ||
                        nowPlayingText == null ||
                        nowPlayingText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration -1 means none is known and shows as 0:00; for example 185000 is
                    // formatted by TimeFormatter for display.
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormatter.format(total));
                    else
                        setTotalTime("0:00");
                    // Starts the once-a-second progress loop only while playing; a paused track
                    // keeps a still position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on each call. User drags seek the service only when
                // this playlist is the one playing, but the time label follows the thumb in every
                // case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    }
                );
                // audioService is known to be non-null here, since isPlayingThisPlaylist returned
                // true.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle path: no service, or the service is on another playlist. Controls are reset and
            // the list is redrawn so rows drop any playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent starts, because
     * the intent carries only the file name. The manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.SAVE", null,
            this, Audio460619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460619_playlist.json");
        Audio460619_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both the timer and the view must exist; when the view has not been looked up yet, the timer
     * keeps running.
     */
    private void resetBlinker() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text from a track. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)"; with only album "B" it gives "Song (B)". A remote track adds a space and its uri. A
     * track without a title uses the uri alone, and a null track leaves the summary empty. The
     * summary is inserted into the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackSummary = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = trackItem.artist != null &&
                    trackItem.artist.length() > 0;
                boolean hasAlbum = trackItem.album != null &&
                    trackItem.album.length() > 0;
                boolean hasYear = trackItem.year != null &&
                    trackItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackSummary = title + " (";
                    if (hasArtist) {
                        trackSummary += trackItem.artist;
                        if (hasAlbum) {
                            trackSummary += ", " + trackItem.album;
                        }
                        if (hasYear) {
                            trackSummary += ", " + trackItem.year;
                        }
                    } else if (hasAlbum) {
                        trackSummary += trackItem.album;
                        if (hasYear) {
                            trackSummary += ", " + trackItem.year;
                        }
                    } else if (hasYear) {
                        trackSummary += trackItem.year;
                    }
                    trackSummary += ")";
                } else {
                    trackSummary = title;
                }
                if (trackItem.isRemote()) {
                    if (trackSummary.length() > 0) trackSummary += " ";
                    trackSummary += trackItem.uri;
                }
            } else {
                String url = trackItem.uri;
                if (url != null && url.length() > 0)
                    trackSummary = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, trackSummary);
    }

    /**
     * Asks the manager to read the saved playlist, giving up if it is older than the given age; 0
     * forces a fresh load. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.LOAD", null, this,
                Audio460619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460619_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);

        startService(intent);
    }

    /**
     * Receives fetched metadata and clears the task and pending item first, so a later cancel on
     * the progress dialog finds nothing to stop. The dialog work is posted through the handler so
     * it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference; any other non-null result
                    // fills in the stream sections.
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the track title, two line
                        // separators, then the song, for example "Radio X", a blank line, "Artist
                        // - Song". Without one it is just the track title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                            trackItem.title + lineSeparator + lineSeparator + info.getSongTitle()
                            : trackItem.title;
                        // Builds the stream section as separate lines: online or offline by
                        // whether status is non-zero, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor and SHUFFLE tints the icon in
     * activeColor. Any other value resets the icon and returns early with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, saves it to preferences
     * and optionally shows a toast. When both refer to the same instance, it is shuffled once,
     * because after the first shuffle hasSameOrder holds and the second shuffle is skipped.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Setup any existing playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // See if the audio service is running and if it's using this playlist
        Playlist servicePlaylist =
            this.audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity playlist or the
                // two orders differ, which keeps both orders the same when they are one list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs =
            getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so a read right after sees the new mode.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode silently, while the indicator button
        // passes a message.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
     * and ALL_TRACKS the repeat icon in activeColor. An unknown value resets to the inactive
     * repeat icon and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the indicator, saves
     * the mode name to preferences and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing with
     * back goes to the separate cancel listener instead.
     */
    private void showAlert(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is on and the service is on this playlist. For
     * example, with playing true while the service plays another list, the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's item path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null uri counts as not new, so a stream with no uri never triggers a stream fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the type and track first so the permission and rationale callbacks can pick them up.
     * Without storage permission it either shows a rationale alert or requests directly; with it,
     * the sound is set at once. The request code is the ringtone type, which
     * onRequestPermissionsResult maps back.
     */
    private void setAsSound(int ringtoneType, int track) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from pendingPermissionType, still holding
                                // the ringtone type stored above.
                                ActivityCompat.requestPermissions(Audio460619.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }},
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }}
                );
                return;
            }
            // The ringtone type doubles as the request code, so a grant for code 2 later sets a
            // notification sound.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                ringtoneType);
            return;
        }
        // Maps the menu's codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION, 3 to TYPE_ALARM.
        switch (ringtoneType) {
            case 1:
                setSoundFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Installs a newly loaded playlist into the service. If the service's current playlist does
     * not match the new one and is not the same playlist, the method returns and the service keeps
     * it. If it is the same playlist, the service's current track is located in the new list and
     * made current. The playback state is copied across before the swap.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found stays unapplied, so the new playlist keeps
                    // whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, in which case the new one is
            // installed with no state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are dropped before the shared toast is created.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Explains why system-settings write access is needed, then opens the system screen for this
     * package. The result returns through onActivityResult under REQUEST_CODE_WRITE_SETTINGS,
     * which retries setAsSound with the stored type and track.
     */
    private void requestWriteSettings(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = track;
        showAlert(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Cancelling or choosing the negative button clears the pending request,
                        // so a later settings result does nothing.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }},
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }}
        );
    }

    /**
     * Looks up and caches the total-time view on first use; onStop does not clear this one.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    /**
     * A value of -1 takes the active color from the text color of the toolbar theme; when the
     * theme attribute is missing, the previous activeColor stays. The inactive color is the
     * theme's secondary color derived from the active one, or the active color itself.
     */
    private void applyTheme(int newActive) {
        if (newActive == -1) {
            int toolbar = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (toolbar != 0) {
                newActive = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar));
                activeColor = newActive;
            }
        }
        else {
            activeColor = newActive;
        }
        inactiveColor = activeColor;
        int toolbar = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (toolbar != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar), activeColor);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones, the device has telephony. Each
     * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int trackIndex, int type) {
        // Make sure external storage is available
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex)
            ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Caches the current-time view on first use; blinking toggles this same view.
     */
    private void setCurrentTime(String current) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(current);
    }

    /**
     * Moves the playlist's current index first, then fetches the item through the adapter. With an
     * item and a service, it hands the playlist over and starts the play action for that index. If
     * the service is not bound yet, it also binds and returns, leaving updateControls to
     * onServiceConnected. Without an item or service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
            adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent service =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            startService(service);
            // Dropping the cached title view makes the next updateControls take the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still saves it
     * and updateControls can compare against it.
     */
    private void setTrackTitle(String statusText) {
        this.nowPlayingText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException naming it.
     */
    private String soundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a skeleton playlist with the name, the current modes and this class as owner, and
     * hands it to the manager statically. It then sends the resource array ids for files, titles,
     * descriptions and types, asking for a save afterwards. The spinner stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460619_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460619/playlist_63";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio460619_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460619_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460619_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460619_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460619_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460619_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the saved
     * scroll. With both a playlist and a service, a pending autoPlayTrack takes precedence over
     * playlistLoadPending. The track plays only if the service is stopped, or paused on another
     * list.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio460619));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    !isSamePlaylist))
                    playTrack(autoPlayTrack);
                // Cleared even when nothing was played, so a launch index is tried at most once.
                autoPlayTrack = -1;
            }
            else if (playlistLoadPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    !isSamePlaylist))
                    playTrack(0);
            }
            else return;
            // Reached only from the two autoplay branches; with neither pending, the method
            // returned above.
            playlistLoadPending = false;
        }
    }

    /**
     * Resets the seek bar and the time label but leaves the total time and title alone.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SharedPreferences getPrefs() {
        return
            getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. It falls back to the playlist's mode, then the service's, then
     * OFF, but only when the preferences object itself is null, since readRepeatPref otherwise
     * defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode prefsMode = readRepeatPref();
        if (prefsMode == null) {
            if (playlist != null)
                prefsMode = playlist.repeatMode;
            else if (audioService != null)
                prefsMode = audioService.getRepeatMode();
            else
                prefsMode = Playlist.RepeatMode.OFF;
        }
        return prefsMode;
    }

    /**
     * Same order as getRepeatMode: the preference, then the playlist, the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefsMode = readShufflePref();
        if (prefsMode == null) {
            if (playlist != null)
                prefsMode = playlist.shuffleMode;
            else if (audioService != null)
                prefsMode = audioService.getShuffleMode();
            else
                prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return prefsMode;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Reads the stored constant name, defaulting to OFF's name when the key is absent. A stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences audioSettings = getPrefs();
        return audioSettings != null
            ? Playlist.RepeatMode.valueOf(audioSettings.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Defaults to SEQUENTIAL when the key is missing; like readRepeatPref, valueOf throws for
     * unknown names.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences audioSettings = getPrefs();
        return audioSettings != null
            ? Playlist.ShuffleMode.valueOf(audioSettings.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity's own preferences file, not the one behind getPrefs, and scrolls to the
     * saved row, defaulting to 0.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INSTANCE_STATE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, turning NO_POSITION (-1) into 0, plus the playlist's
     * player state name and current index when there is a playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            index = RecyclerView.NO_POSITION != index ? index : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INSTANCE_STATE_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY,
                            playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False while the service is unbound or there is no playlist; otherwise it defers to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime check exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the active color is passed on
     * to applyTheme, where -1 means derive from the theme.
     */
    @Override
    protected final void applyColors(int newBackground, int newActive) {
        if (newBackground != -1) {
            backgroundColor = newBackground;
            LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(backgroundColor);
        }
        applyTheme(newActive);
    }

    /**
     * Each added item uses the row position as its id, which onContextItemSelected reads back. The
     * header shows the track title, or a generic title when the row has no item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTXGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setSoundFromItem.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CTXGROUP_ALERT_SOUNDS, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CTXGROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CTXGROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(CTXGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources()
            .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio460619_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460619_activity_title);
    }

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
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When the user returns from the settings screen with write access granted and a request
     * pending, setAsSound runs again. Without access, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setAsSound(pendingPermissionType, pendingTrackIndex);
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the play action at the current index, or 0
     * with no playlist. Pause and stop go straight to the service. Prev and next move the service
     * when it plays this list; otherwise they only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Player
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent service =
                        new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    service.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(service);

                    getEventName();
                    getString(R.string.Audio460619_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the effective mode from
                // getShuffleMode, so the stored preference decides the starting point.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built; an id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the track and shows the progress dialog; onPrepareDialog then starts the
            // matching metadata fetch.
            case CTXGROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // On Android M and later without settings write access, the user is first sent to the
            // system screen; onActivityResult resumes the request.
            case CTXGROUP_ALERT_SOUNDS:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case CTXGROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case CTXGROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Share text comes from describeTrack, with the app name as fallback text, sent as a
            // plain-text ACTION_SEND.
            case CTXGROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareString = describeTrack(trackItem);
                            if (shareString.length() == 0) {
                                shareString =
                                    getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this track and playlist, wrapped in a PendingIntent that
            // also carries a second PendingIntent for reloading the playlist. The cache service
            // runs it once the download finishes. Each PendingIntent gets its own request code
            // from IdGenerator, so they do not match and replace one another.
            case CTXGROUP_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int pendingId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio460619_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        // Intent that reloads the playlist
                        Intent loaderIntent =
                            Audio460619_PlaylistManager.createLoadIntent(this, "Audio460619_playlist.json");
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));
                        PendingIntent pendingPlay =
                            PendingIntent.getService(this, pendingId, intent, 0);
                        // Sent directly to the bound cache service when available; otherwise a
                        // DOWNLOAD intent with the autoplay flag and the pending play intent
                        // starts the cache service.
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent service = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                service.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(service);
                            }
                            getEventName();
                            getString(R.string.Audio460619_activity_title);
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues a download of a downloadable, non-live track, either through the bound
            // service or through a DOWNLOAD intent with autoplay off.
            case CTXGROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent service = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                            service.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(service);
                        }
                        else {
                            cacheService.queueDownload(trackItem.uri);
                        }
                    }
                }
                break;
            // Needs the bound cache service; otherwise nothing happens.
            case CTXGROUP_UNDOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case CTXGROUP_PLAY:
            case CTXGROUP_PLAY_AND_UNDOWNLOAD:
                playTrack(position);
                getEventName();
                getString(R.string.Audio460619_activity_title);
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so another row's menu cannot interrupt playback.
            case CTXGROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CTXGROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the playing track, the service seeks to 0 and the cached size is reset. For any
            // other track, only the cached size is reset, and only while the cache service is
            // bound. The list is redrawn in either case.
            case CTXGROUP_RESET_PLAY_POSITION:
                if (audioService != null && playlist != null) {
                    boolean wasPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean needRefresh = false;
                    if (wasPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemSize(
                            playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached media through the bound service or, while it is unbound, through
            // a DELETE intent.
            case CTXGROUP_DELETE_MEDIA_FILE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent service = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                            startService(service);
                        }
                        else {
                            cacheService.deleteCache(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks the selection consumed; unknown groups returned through super
        // above.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and sets up the list, then restores dialog and
     * refresh state from the bundle. It then obtains the playlist in one of three ways: loading it
     * through the manager, building it directly, or waiting for a manager operation already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460619_activity_title);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) gives the inflated layout
        // no id, and a null inflate result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // The layout must contain the recycler; later code calls recyclerView without null checks.
        recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1)
            toolbarTheme = AppTheme.getThemeId(this);

        // The local flag is also set when a fetch was pending, so in that case loadPlaylist below
        // is passed zero age as well.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            nowPlayingText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);

            // Restores the title text before any service state exists; updateControls may replace
            // it once the service connects.
            if (nowPlayingText != null)
                setTrackTitle(nowPlayingText);

            showProgress = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so rotation does not replay the autoplay request.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playlistLoadPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and a plain
        // one is built now from the resource arrays and shown. When it is busy, the activity waits
        // for its broadcast and shows the spinner if it is expanding.
        if (!Audio460619_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio460619_track_types, R.array.Audio460619_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // A zero age forces a fresh load while track info is shown
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? PLAYLIST_STATUS_EXPIRATION : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460619/playlist_63";
                Playlist.PlaylistExpander expander =
                    builder.addTracks(this, R.array.Audio460619_track_files, R.array.Audio460619_track_titles,
                        R.array.Audio460619_track_descriptions, R.array.Audio460619_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist =
                    expander.build();
                refreshList();
            }
        }
        else {
            // With saved state, the restored expandable and refresh flags are kept; they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio460619_track_types, R.array.Audio460619_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Audio460619_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display's rotation at creation in lastRotation.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Colors are applied after the controls are inflated, so the views exist to tint.
        applyTheme(-1);
    }

    /**
     * The info dialog inflates its own view and clears showingTrackInfo on OK or cancel. The
     * progress dialog is indeterminate, and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView =
                LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog trackInfoDlg = new ProgressDialog(this);
            trackInfoDlg.setMessage(getString(R.string.getting_track_info));
            trackInfoDlg.setIndeterminate(true);
            trackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running task is cancelled; if results have already cleared
                    // trackInfoTask, cancelling leaves state alone.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return trackInfoDlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forces the share item into the action bar when sharing is on and removes it otherwise. Keeps
     * the refresh item only when needRefreshAction is set, starting a spinner requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata fetch and stops the blink timer so neither acts after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The shuffle items leave wasHandled false, so the superclass also receives them after the
     * mode changes. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460619_activity_title);
                wasHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            // Prefers the service's now-playing text while it is prepared, adding the uri for
            // remote tracks. Otherwise it describes the playlist's current item, and finally falls
            // back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                        shareText =
                            getString(R.string.listening_to, nowPlaying);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText =
                        getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                wasHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                wasHandled = true;
                break;
            }
        if (wasHandled) return wasHandled;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the progress dialog, picks the fetch by track kind. With no track, an error task is
     * posted. A live stream whose uri differs from lastBadHtml gets StreamInfoTask, otherwise it
     * shows empty metadata. Assets get AssetInfoTask on an opened file descriptor, and everything
     * else RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO: {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem == null) {
                if (handler != null)
                    handler.post(new Audio460619_TrackInfoErrorTask(this));
                break;
            }
            if (trackItem.type.isLiveStream()) {
                if (isNewHtml(trackItem.uri)) {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new Audio460619_StreamInfoListener(this, trackItem);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    break;
                }
                showTrackInfo(trackItem, TrackMetadata.empty());
                break;
            }
            pendingTrackItem = trackItem;
            TrackInfoTask.Listener listener = new Audio460619_TrackInfoListener(this, trackItem);
            if (trackItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;
                try {
                    String url = trackItem.uri;
                    String folder = playlist != null ? playlist.folder : "Audio460619/playlist_63";
                    // Joins the folder and the uri: folder "Audio460619/playlist_63" and uri
                    // "a.mp3" give "Audio460619/playlist_63/a.mp3"; a null or empty folder leaves
                    // the uri alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null)
                        handler.post(new Audio460619_TrackInfoDefaultsTask(this, trackItem));
                }
                break;
            }
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{trackItem.uri});
            break;
        }
        case DIALOG_TRACK_INFO:
            // Fills the dialog only while it is meant to be showing. Each of the artist, album,
            // year, stream and description sections is hidden entirely when its text is null or
            // empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistName =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeadingLine != null)
                        artistHeadingLine.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistName != null)
                        artistName.setVisibility(View.GONE);
                }
                else {
                    if (artistHeadingLine != null)
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistName != null) {
                        artistName.setText(trackInfoArtist);
                        artistName.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumName =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeadingLine != null)
                        albumHeadingLine.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumName != null)
                        albumName.setVisibility(View.GONE);
                }
                else {
                    if (albumHeadingLine != null)
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumName != null) {
                        albumName.setText(trackInfoAlbum);
                        albumName.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearName =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeadingLine != null)
                        yearHeadingLine.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearName != null)
                        yearName.setVisibility(View.GONE);
                }
                else {
                    if (yearHeadingLine != null)
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearName != null) {
                        yearName.setText(trackInfoYear);
                        yearName.setVisibility(View.VISIBLE);
                    }
                }

                View scHeadingLine =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfo =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null ||
                    trackInfoShoutcast.length() == 0) {
                    if (scHeadingLine != null)
                        scHeadingLine.setVisibility(View.GONE);
                    if (scLine != null)
                        scLine.setVisibility(View.GONE);
                    if (shoutcastInfo != null)
                        shoutcastInfo.setVisibility(View.GONE);
                }
                else {
                    if (scHeadingLine != null)
                        scHeadingLine.setVisibility(View.VISIBLE);
                    if (scLine != null)
                        scLine.setVisibility(View.VISIBLE);
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setText(trackInfoShoutcast);
                        shoutcastInfo.setVisibility(View.VISIBLE);
                    }
                }

                View descrHeadingLine =
                    trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descrInfo =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                    trackInfoDescription.length() == 0) {
                    if (descrHeadingLine != null)
                        descrHeadingLine.setVisibility(View.GONE);
                    if (descrLine != null)
                        descrLine.setVisibility(View.GONE);
                    if (descrInfo != null)
                        descrInfo.setVisibility(View.GONE);
                }
                else {
                    if (descrHeadingLine != null)
                        descrHeadingLine.setVisibility(View.VISIBLE);
                    if (descrLine != null)
                        descrLine.setVisibility(View.VISIBLE);
                    if (descrInfo != null) {
                        descrInfo.setText(trackInfoDescription);
                        descrInfo.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem sub_item =
                    sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sub_item != null)
                    sub_item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default choice, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // the off entry.
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem sub_item = sub.findItem(resourceId);
                if (sub_item != null)
                    sub_item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types setAsSound used as request codes; a grant sets the
     * stored track as that sound. The pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back from stopped re-runs whatever the manager last
     * recorded: EXPANDED triggers a new expansion, SAVED a load limited to one day. Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Audio460619_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_STATUS_EXPIRATION);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * recorded value stays and is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, showProgress);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, nowPlayingText);
    }

    /**
     * Binds the audio and cache services together under one guard and registers each receiver only
     * if it is not already registered, which makes repeated onStart calls harmless. updateControls
     * then shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step as the audio service; onStop unbinds
            // both together under the same flags.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It then unbinds both services, unregisters the receivers and drops cached
     * views so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460619_PlaylistManager.isSavingOrExpanding(this)) {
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

        // The next updateControls and setTrackTitle calls look these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
     * Applies the manager's results. A load or expansion replaces the activity's playlist with the
     * handed-off one, reapplies the stored modes, syncs the service and redraws. A failed load
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced, against the old instance; a service
                // with no playlist also counts as playing this one.
                boolean playingThisPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() != null ?
                        audioService.getPlaylist().isSamePlaylist(playlist)
                        : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460619_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved again. The expanded branch below does not
                    // save, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // After reload, a paused track of this playlist resumes blinking its time, as
                    // in onServiceConnected.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the time
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() != null ?
                        audioService.getPlaylist().isSamePlaylist(playlist)
                        : true);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460619_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was handed over.
                stopRefreshing();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460619.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The extra holds a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. All of them are ignored unless the
     * service is playing this playlist, so another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button early, stops blinking and zeroes the
                    // position while the service loads the track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the position and blanks the title, though a title already
                    // showing the no-track text is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (nowPlayingText != null &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing goes through updateControls, which also sets the duration and starts
                    // the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Resume blinking the time
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. A stopped service blanks the title
                // unless it already shows the no-track string.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    (nowPlayingText != null &&
                    !nowPlayingText.equals(getString(R.string.no_track))))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }

    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and the current playback. The service is consulted only when bound, and onPostExecute
     * redraws the list if any record changed.
     */
    final class Audio460619_CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; every read of playlist and services goes through
         * it.
         */
        Audio460619 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, playingItem is the empty item, so
                    // isSameAs below is not expected to match any track.
                    AudioItem playingItem = playingThisList ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean playingThisItem = item.isSameAs(playingItem);
                        if (activity.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheInfo =
                                activity.cacheService.getCacheItem(uri);
                            // A record marked downloaded is cleared when caching is off or its
                            // file is missing.
                            if (cacheInfo.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName))
                                    activity.cacheService.setItemDownloaded(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // status comes from the CacheItem fetched above, so the checks below
                            // use the values read before this iteration's updates.
                            CacheItem.CacheState status = cacheInfo.state;
                            // With auto-download on, queued downloadable non-live items are queued
                            // again with the service.
                            if (queueEnabled &&
                                status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            }
                            else if (
                                status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING
                            ) {
                                // A PLAYING or STREAMING mark on a track that is not actually
                                // playing is replaced by STOPPED.
                                if (!playingThisList || !playingThisItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while playing, or
                        // PAUSED when paused; in any other state the loop moves on without
                        // writing.
                        if (playingThisList && playingThisItem) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            else continue;
                            activity.cacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded flags are reconciled;
                    // playback marks are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheInfo =
                                activity.cacheService.getCacheItem(uri);
                            if (cacheInfo.downloaded) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName)) continue;
                                activity.cacheService.setItemDownloaded(uri, false);
                            }
                            else {
                                if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName))
                                    activity.cacheService.setItemDownloaded(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Skips the redraw when the task was cancelled, for example by onStop, or when nothing
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}

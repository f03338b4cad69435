/*
 * Drives a screen that lists one fixed set of audio tracks, plays them through a bound
 * AudioService and manages their cached downloads through a bound AudioCacheService. The playlist
 * is either built directly from resource arrays in onCreate or loaded and expanded by the
 * Audio460631_PlaylistManager service, which hands the result back through its static
 * getCurrentPlaylist and a local broadcast. onCreate builds the views and starts the playlist
 * work, onStart binds both services and registers three local receivers, and onStop saves,
 * cancels, unbinds and unregisters in turn, so every service field may be null between those
 * points. Broadcasts from the playback service are mirrored into the seek bar, time texts, title
 * and play/pause buttons, but only while the service is playing this activity's playlist. Shuffle
 * and repeat modes are stored in shared preferences, and those stored values take precedence over
 * whatever the playlist or service holds.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the music control buttons and row clicks and context-menu requests from
 * PlaylistAdapter. mAudioService and mAudioCacheService are set only when their ServiceConnection
 * callbacks run, so nearly every method checks them for null before use.
 */
public class Audio460631 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Registered on the local broadcast manager in onStart and removed in onStop, so it runs on
     * the main thread and may touch views directly. Each action updates one part of the controls,
     * and every action is dropped while the service is on another playlist.
     */
    public final class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaybackForThisPlaylist also returns false while the service or playlist is still
            // null, so broadcasts that arrive before the connection completes are ignored too.
            if (!isPlaybackForThisPlaylist()) {
                // Ignore broadcasts while the service plays another playlist
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                int audioType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws IllegalArgumentException for any other name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped: {
                        // onStop sets mSeekBar to null, so a Stopped broadcast after a restart
                        // must look the bar up again before resetting it.
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real track title is blanked on stop, but the "no track" placeholder is
                        // left in place so the user still sees that text.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // While the service prepares the next track the pause button is already
                        // shown (playing true), so the user can pause before sound starts, and
                        // position and time are reset to zero.
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateMusicControls reads duration and position from the service and,
                        // while playing, starts the one-second progress loop in mProgressRunnable.
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink timer, which toggles the current-time text every
                        // tick; every other state calls stopBlinking so the time ends visible.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After every state change all rows are rebound so each row can show the new
                // playback state; mRecyclerView is assumed set, since onCreate assigns it from the
                // layout.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateMusicControls sets from getDuration, and TimeFormatter turns it into
                    // the shown text.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the placeholder. A non-empty text while the
                // service is stopped is replaced by an empty string unless the placeholder is
                // showing; for example, a title arriving after stop blanks the title instead of
                // reviving it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title alone; otherwise the message
                // replaces the title and is saved with it in mStatusText.
                String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Handles the results of load, expand and save requests sent to the playlist manager service.
     * The playlist itself never travels in the intent; it is read from the manager's static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before mPlaylist is replaced, so it asks whether the service was on
                // the old local playlist, or had no playlist at all, in which case it also counts
                // as true.
                boolean audioCurrentlyPlaying = (mAudioService != null
                                                 && (mAudioService.getPlaylist() == null
                                                     || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));
                // The modes in effect before the swap are carried over onto the loaded playlist,
                // replacing the loaded playlist's own values; getRepeatMode and getShuffleMode
                // read the preferences first.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist playlist = Audio460631_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = oldRepeatMode;
                    mPlaylist.shuffleMode = oldShuffleMode;
                    // Order matters: the new playlist first takes the service's current index and
                    // state, then the adapter is pointed at it, the icons are redrawn and the
                    // playlist is written back with the carried-over modes.
                    updatePlaylistFromService(mPlaylist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // When the service was on this playlist or had none, it is handed the new
                    // object and its startPosition reset to 0, so service and activity share one
                    // instance.
                    if (audioCurrentlyPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    updateMusicControls();
                    // updateMusicControls does not start blinking by itself, so a service paused
                    // on this playlist needs the blink restarted here after the controls were
                    // refreshed.
                    if (mAudioService != null && isPlaybackForThisPlaylist() &&
                            mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist could be loaded, the full expand
                // runs instead; expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist, except that no save is requested
                // here, because expandPlaylist already asked the manager to save after expanding.
                boolean audioCurrentlyPlaying = (mAudioService != null
                                                 && (mAudioService.getPlaylist() == null
                                                     || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist playlist = Audio460631_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = oldRepeatMode;
                    mPlaylist.shuffleMode = oldShuffleMode;
                    updatePlaylistFromService(mPlaylist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (audioCurrentlyPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // Ends the refresh animation that expandPlaylist started, whether or not a
                // playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // stops the refresh animation, other errors leave the UI as it is.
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
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the playback service's current state. It is started when the cache service connects and
     * cancelled in onStop; doInBackground reports through its Boolean result whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; every field the task reads or writes is reached through
         * this activity reference.
         */
        Audio460631 mActivity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = mActivity.mPlaylist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && mActivity.mAudioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean autoqueue = CacheSettings.isAutoDownloadEnabled();

                // With the playback service bound, the loop also corrects playing, streaming and
                // paused states; without it, only the downloaded flags are reconciled.
                if (mActivity.mAudioService != null) {
                    // When the service is on another playlist, AudioItem.empty() becomes the
                    // comparison target, so every item's isCurrentTrack check compares against
                    // that empty item.
                    boolean audioCurrentlyPlaying = mActivity.mPlaylist.isSamePlaylist(mActivity.mAudioService.getPlaylist());
                    AudioItem currentTrack = audioCurrentlyPlaying
                            ? mActivity.mAudioService.getCurrentItem() : AudioItem.empty();

                    int n = mActivity.mPlaylist.size();
                    // isCancelled is checked on every item, so the cancel from onStop ends the
                    // loop at the next item instead of finishing the whole playlist.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = mActivity.mPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (mActivity.mAudioCacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = mActivity.mAudioCacheService.getCacheItem(path);
                                // Update cache status in case the cached file changed on disk
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is cleared when caching is disabled or
                                    // the file is gone; for example, an item marked downloaded
                                    // whose file was removed from the cache folder is marked not
                                    // downloaded and the list is redrawn.
                                    if (!(enabled && mActivity.isCachedFilePresent(cacheItem.fileName))) {
                                        mActivity.mAudioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // one way or the other: the flag is set when caching is on and
                                    // the file exists, otherwise the state drops back to NONE;
                                    // both cases count as a change.
                                    if (enabled && mActivity.isCachedFilePresent(cacheItem.fileName)) {
                                        mActivity.mAudioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        mActivity.mAudioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, items still QUEUED are queued again if
                                // they are downloadable and not live streams. Otherwise, a PLAYING
                                // or STREAMING state on an item that is not the service's current
                                // track is reset to STOPPED so no stale row claims to be playing.
                                if (autoqueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        mActivity.mAudioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!audioCurrentlyPlaying || !isCurrentTrack)) {
                                    // Resync status with service
                                    mActivity.mAudioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its state straight from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and nothing when stopped. This runs even when hasCacheItem was false
                            // for that path.
                            if (audioCurrentlyPlaying && isCurrentTrack) {
                                if (mActivity.mAudioService.isPlaying()) {
                                    if (mActivity.mAudioService.isStreaming()) {
                                        mActivity.mAudioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        mActivity.mAudioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (mActivity.mAudioService.isPaused()) {
                                    mActivity.mAudioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = mActivity.mPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = mActivity.mPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (mActivity.mAudioCacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = mActivity.mAudioCacheService.getCacheItem(path);
                                // Update cache status in case the cached file changed on disk
                                if (cacheItem.downloaded) {
                                    if (!(enabled && mActivity.isCachedFilePresent(cacheItem.fileName))) {
                                        mActivity.mAudioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && mActivity.isCachedFilePresent(cacheItem.fileName)) {
                                        mActivity.mAudioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        mActivity.mAudioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (mActivity.mPlaylist != null) {
                AudioCacheService service = mActivity.mAudioCacheService;
            }

            // The primitive is autoboxed; onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and at least one record changed.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed.booleanValue() && mActivity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = mActivity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme.getThemeId, and share messages
     * pass it to AppTheme.getAppName.
     */
    int mThemeColor = -1;

    /**
     * True from the moment the track-info dialog is shown until its OK button or cancel clears it;
     * saved and restored so a recreated activity refills the dialog.
     */
    boolean mShowingTrackInfo;
    /**
     * The track-info texts are filled by fillStreamInfo, read by onPrepareDialog and carried
     * through onSaveInstanceState and onCreate, so the dialog shows the same content after
     * recreation.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Captured from the dialog's scroll view when state is saved and applied again in
     * onPrepareDialog; showTrackInfo resets it to 0 for a newly fetched track.
     */
    int mTrackInfoScrollY;
    /**
     * The running metadata fetch; kept so the progress dialog's cancel and onDestroy can cancel
     * it, and cleared once showTrackInfo receives a result.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * The track whose info is being fetched; non-null from the context-menu request until
     * showTrackInfo or cancel clears it, and saved in state so onCreate knows a fetch was in
     * progress.
     */
    AudioItem mPendingTrackItem;
    private View mTrackInfoView;
    /**
     * The context-menu group and row waiting for a permission, or -1 for none. They survive the
     * trip to the system write-settings screen and the runtime permission request, and every exit
     * path resets both to -1.
     */
    private int mPendingPermissionType = -1;
    private int mPendingTrackIndex = -1;

    /**
     * Ids for managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code matched in onActivityResult when the write-settings screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Holds the value hasChanged compares against; restored from state in onCreate and saved on
     * every onSaveInstanceState. Volatile because fetch callbacks may run off the main thread.
     */
    volatile String mLastHtml;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Stores mProgressActive, so a refresh animation requested before the menu existed is started
     * once the recreated menu has its refresh item.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * True when the playlist comes from the manager service rather than being built in onCreate;
     * it decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection starts track 0; onCreate resets it
     * to false.
     */
    private boolean mAutoPlayPending;
    private boolean mRetainingInstance;
    /**
     * Set by the ServiceConnection callbacks; null before the first connection and cleared again
     * in onDestroy.
     */
    private AudioService mAudioService;
    private boolean mCacheBound;
    private AudioCacheService mAudioCacheService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * Obtained in onCreate, which always runs before onStart registers the receivers on it.
     */
    private LocalBroadcastManager mBroadcastManager;

    private CacheSyncTask mCacheSyncTask;

    protected RecyclerView mRecyclerView;
    protected android.support.v7.widget.LinearLayoutManager mLayoutManager;
    private MenuItem mRefreshMenuItem;
    /**
     * True when a refresh animation was requested while no refresh menu item existed;
     * onCreateOptionsMenu starts the deferred animation once the item is found.
     */
    private boolean mProgressActive;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean mNeedRefreshAction;
    private static boolean sFirstLaunch = true;

    /**
     * May be replaced by the service's own playlist object in onServiceConnected, after which the
     * activity and the service share one instance.
     */
    private Playlist mPlaylist;
    private PlaylistLoader mPlaylistLoader;

    private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
    private TextView mTimeTotalView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Mirror of the title text, kept even when the title view is missing so it can be saved;
     * compared with the "no track" placeholder in several places.
     */
    private String mStatusText;
    /**
     * A single toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast mToast = null;
    private int mBackgroundColor;
    /**
     * Starting values only; onCreate calls applyThemeColor, which overwrites both before the icons
     * are tinted.
     */
    private int mActiveColor = -536870913;
    private int mInactiveColor = -536870913;

    /**
     * mServiceBinding is set before bindService and mServiceBound when the playback service
     * connects; together they stop onStart from binding twice, and onStop clears both.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * Gates the entries offered in the row context menu and honoured again in
     * onContextItemSelected.
     */
    private boolean mShowRingtoneOption = true;
    private boolean mShowNotificationOption = true;
    private boolean mShowAlarmOption = true;
    private boolean mShowShareOption = true;
    private boolean mShowShareMenu = true;

    /**
     * Current blink phase, flipped on every timer tick.
     */
    private boolean mTitleVisible = false;
    /**
     * Created during construction, which happens on the main thread, so runnables posted to it run
     * on the main thread; dialogs are shown and dismissed through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Static and shared by every instance of this screen; it decides whether ads are allowed.
     */
    private static AdGate sActivityHelper = new AdGate();
    /**
     * The timer runs this runnable repeatedly while blinking; each run flips the current-time view
     * between visible and invisible, and stopBlinking and onDestroy stop it.
     */
    private BlinkTimer mBlinkHelper = new BlinkTimer (
            new Runnable() {

                @Override
                public void run() {
                    // Make sure we don't crash if the activity is paused and the view doesn't exist
                    if (mTimeCurrentView != null) {
                        // The view takes the current phase and the phase is then inverted, so
                        // consecutive ticks alternate visible and invisible.
                        if (mTitleVisible) {
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            mTimeCurrentView.setVisibility(View.INVISIBLE);
                        }

                        mTitleVisible = !mTitleVisible;
                    }
                }
            }
    );

    //
    // Rotation support
    //

    private int mDisplayRotation = -1;

    //
    // Playback-related fields
    //

    private int mAutoPlayTrack = -1;

    /**
     * A negative index, such as -1 for a row that no longer has a position, is ignored; any other
     * index starts that track through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        String eventName = getEventName();
        String name = getString(R.string.Audio460631_activity_title);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460631_activity_title);
    }

    /**
     * Delegates the ad decision to the shared AdGate with the fixed "none" argument.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sActivityHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the superclass reloads, the banner is loaded again into the contentAdLayout container.
     */
    @Override
    public void reloadAds() {
        super.reloadAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 leaves the music-control background unchanged; the theme color is always
     * applied, with -1 meaning derive it from the toolbar theme.
     */
    @Override
    protected void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            mBackgroundColor = backgroundColor;

            LinearLayout containerView = (LinearLayout) findViewById(R.id.music_controls);
            if (containerView != null) {
                containerView.setBackgroundColor(mBackgroundColor);
            }
        }

        applyThemeColor(themeColor);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true only for a non-null value that differs from mLastHtml; for example, with
     * mLastHtml null any non-null uri counts as changed, and a null uri never does.
     */
    private boolean hasChanged(String html) {
        return html != null && !html.equals(mLastHtml);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so the check passes;
     * from 6.0 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. showConfirmDialog gives both buttons the same listener, so the switch on which
     * separates OK from Cancel; Cancel, dismiss and any other button clear the pending request.
     */
    private void requestWriteSettingsPermission(final int contextType, final int trackIndex) {
        mPendingPermissionType = contextType;
        mPendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back through onActivityResult with
                                // REQUEST_WRITE_SETTINGS, where the stored type and index continue
                                // to the storage-permission step.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingPermissionType = -1;
                                mPendingTrackIndex = -1;
                                break;

                            default:
                                mPendingPermissionType = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingPermissionType = -1;
                        mPendingTrackIndex = -1;

                    }
                });
    }

    /**
     * The settings screen's result code is not used; the permission is read again directly. When
     * granted and a request is pending, the flow continues with the storage permission, otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (mPendingPermissionType != -1 && mPendingTrackIndex != -1) {
                        requestStoragePermission(mPendingPermissionType, mPendingTrackIndex);
                    }
                } else {
                    mPendingPermissionType = -1;
                    mPendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needed, and keeping a reference to it lets startRefreshAnimation act on it; a
     * deferred animation is started at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShowShareMenu) {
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

        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressActive) {
                startRefreshAnimation();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * startService; PLAYLIST_SAVED comes back when the save is done.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.SAVE",
                null, this, Audio460631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio460631_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * The age limit travels to the manager unchanged; callers pass 86400000 ms, one day, or 0 when
     * restoring track info. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.LOAD",
                null, this, Audio460631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called on every showDialog. For track info it fills five sections from the mTrackInfo
     * fields; for progress it starts the metadata fetch for mPendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Only fills the dialog while it is meant to be showing and its view was inflated
                // by onCreateDialog.
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView textView = (TextView) mTrackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the "track has no title" text instead of
                        // a blank line.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            textView.setText(mTrackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, divider and text are shown together or set GONE
                    // together. fillStreamInfo sets artist, album and year to empty strings, so
                    // those sections stay hidden for info it produced.
                    View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(mTrackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(mTrackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(mTrackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(mTrackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(mTrackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the
                            // description; scrolling earlier would clamp to a zero-height content.
                            final ScrollView scrollView =
                                    (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch is chosen by item kind: live streams use StreamInfoTask, assets
            // AssetInfoTask on an opened file descriptor, everything else RemoteInfoTask. Every
            // listener ends in showTrackInfo, which swaps the progress dialog for the info dialog.
            case DIALOG_PROGRESS:
                if (mPendingTrackItem != null) {
                    if (mPendingTrackItem.type.isLiveStream()) {
                        // A stream whose uri equals mLastHtml is not queried again; it is shown at
                        // once with empty metadata.
                        if (hasChanged(mPendingTrackItem.uri)) {
                            final AudioItem pendingTrackItem = mPendingTrackItem;
                            mPendingTrackItem = pendingTrackItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata streamInfo) {
                                    showTrackInfo(pendingTrackItem, streamInfo);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel the running fetch.
                            mTrackInfoTask = streamTask;
                            streamTask.execute(new String[]{ pendingTrackItem.uri });
                        } else {
                            // It wasn't changed, so use the last one
                            showTrackInfo(mPendingTrackItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem pendingTrackItem = mPendingTrackItem;
                        mPendingTrackItem = pendingTrackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(pendingTrackItem, metadata);
                            }
                        };

                        if (pendingTrackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            mTrackInfoTask = assetTask;
                            try {
                                String uri = pendingTrackItem.uri;
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // playlist folder name when there is no playlist; for example
                                // folder "a" and uri "b.mp3" open "a/b.mp3", and a null or empty
                                // folder leaves the uri unchanged.
                                String directory = mPlaylist != null ? mPlaylist.folder : "Audio460631/playlist_73";
                                if (directory != null && !"".equals(directory)) {
                                    uri = directory + "/" + uri;
                                }

                                // AssetManager.openFd throws IOException, for example when the
                                // asset is missing, which falls through to showing the track with
                                // empty metadata.
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(uri) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and the info dialog is
                                // still shown with the title and description; posting defers the
                                // dialog switch until onPrepareDialog has returned.
                                mTrackInfoTask = null;
                                mPendingTrackItem = null;
                                if (mHandler != null) {
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            mTrackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ pendingTrackItem.uri });
                        }
                    }
                } else {
                    // No track selected
                    if (mHandler != null) {
                        // With no pending track there is nothing to fetch, so the progress dialog
                        // is dismissed on the next main-thread turn instead of from inside its own
                        // prepare call.
                        mHandler.post(new Runnable() {
                            public void run() {
                                dismissDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * May be called from a fetch callback; pending state is cleared at once, and the dialog switch
     * is posted to the main-thread handler. removeDialog discards the progress dialog so the next
     * request creates it again and runs a fresh prepare.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata streamInfo) {
        mTrackInfoTask = null;
        mPendingTrackItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamInfo(item, streamInfo);
                    // A new track's info always starts at the top rather than at the scroll offset
                    // of the previous one.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the stream's song
     * title, and the stream section lists status, current and unique listeners, peak listeners,
     * max listeners and bitrate on separate lines. The empty check compares by reference with
     * TrackMetadata.empty(), so only that exact object counts as no data.
     */
    private void fillStreamInfo(AudioItem item, TrackMetadata streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just "Radio One".
            mTrackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            mTrackInfoTitle = item.title;
            shoutcastText = "";
        }

        mTrackInfoShoutcast = shoutcastText;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Aligns a newly loaded playlist with what the service is playing, then hands it to the
     * service. If the service's playlist matches mPlaylist only the player state is copied; if it
     * is a different playlist altogether the method returns without touching the service.
     */
    private void updatePlaylistFromService(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is still the current item;
                    // otherwise the current item is looked up in the new playlist by item, then by
                    // uri. For example, service index 3 pointing at a different item and the
                    // current item found at 5 makes 5 the new playlist's index.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), mAudioService.getCurrentItem())) {
                        AudioItem item = mAudioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = playlist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves the playlist's own
                    // current index alone.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copied so rows drawn from this playlist show the service's playback state.
                playlist.playerState = mAudioService.getState();
            }

            // Reached also when the service had no playlist, so the service always ends up holding
            // this object in that case.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so refreshPlaylistView can scroll
            // back to it once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String player = getString(R.string.Audio460631_activity_title);
                handled = true;
                break;

            case R.id.share: {
                // Get the title of the current track/stream and send it to
                // a sharing app.
                String message = "";
                // A prepared service supplies the text, plus the stream uri for remote items;
                // otherwise the local current track's text is used. An empty message falls back to
                // "listening to" with the app name.
                if (mAudioService != null && mAudioService.isPrepared()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }

                            message += currentItem.uri;
                        }
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = mPlaylist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTheme.getAppName(this, mThemeColor));
                }

                android.content.Intent shareIntent =
                        new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Repeat choices need a playlist to count as handled; the shuffle choices are applied
            // even without one and leave handled false, so the superclass also receives them.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent as a start command carrying the service's stop action, and the item
            // counts as handled even when no service is bound.
            case R.id.stop:
                if (mAudioService != null) {
                    Intent stopIntent =
                            new Intent(mAudioService.getStopAction(),
                                       null, this, mAudioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the saved first-visible row, default 0, from this activity's private preferences and
     * scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is, together with the playlist's
     * player state name and current index. commit writes synchronously so the values are on disk
     * before the activity goes on.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    /**
     * Saving on every pause means restoreListPosition can put the list back after the activity
     * returns or is recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        mRetainingInstance = false;
    }

    /**
     * requestStoragePermission uses the context group id as the request code, so the switch maps
     * each grant back to its sound type. The pending request is cleared afterwards whatever the
     * result and whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }

                break;

            case CONTEXT_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }

                break;

            case CONTEXT_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingTrackIndex, RINGTONE_TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        mPendingPermissionType = -1;
        mPendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only manager-backed playlists are refreshed: EXPANDED leads to a new expand, SAVED to a load
     * accepting a file at most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * True only when the service, the local playlist and the service's playlist all exist and
     * isSamePlaylist matches them.
     */
    private boolean isPlaybackForThisPlaylist() {
        boolean answer = (mAudioService != null && mPlaylist != null &&
                          mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
        return answer;
    }

    /**
     * A null or empty file name counts as absent; otherwise the cache service turns the name into
     * the path checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept through a configuration change; onPause sets it
        // back to false.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending track is written only when non-null, so its presence on restore means a fetch
     * was running. The dialog's scroll offset is read from the live view just before saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, mPendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD7_HTML, mLastHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, mTrackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, mTrackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, mTrackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, mTrackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, mProgressActive);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
        outState.putString(KEY_STATUS_TEXT, mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track-info dialog keeps its inflated view in mTrackInfoView for onPrepareDialog and
     * state saving; OK and cancel both clear mShowingTrackInfo. Cancelling the progress dialog
     * interrupts the fetch, clears the pending track and removes the dialog so the next request
     * starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        });

                trackInfoDialog = builder.create();

                dialog = trackInfoDialog;
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Checks the submenu entry matching the current modes each time the menu opens; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Binds both services under one guard, registers the three receivers if not already
     * registered, and draws the controls in their disconnected state until the playback service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard and unbound together in onStop, so the cache
        // connection follows the playback connection's lifecycle.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, so each start registers exactly one of each.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                   "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                   "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                                   "com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        updateMusicControls();
    }

    /**
     * Saves the manager-backed playlist unless the manager is still saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistExpandable) {
            if (!Audio460631_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // A bind still pending at this point is undone too, so the next onStart binds again.
        if (mServiceBound || mServiceBinding) {
            unbindService(mServiceConnection);
            unbindService(mCacheServiceConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again on next use; setTrackTitle and
        // updateMusicControls both re-find them when null.
        mTrackTitleView = null;
        mSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch so its callback does not touch a destroyed activity, and stops
     * the blink timer so its runnable no longer toggles the time view.
     */
    @Override
    public void onDestroy() {
        // Cancel the background task if active
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }

        mPendingTrackItem = null;

        mAudioService = null;
        mBlinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Both buttons share one click listener, which must tell them apart by the which argument;
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each entry uses the action as group id and the row position as item id;
     * onContextItemSelected reads both back. The ringtone entry is offered only on devices with a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (mShowRingtoneOption && hasPhoneService()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (mShowNotificationOption) {
                menu.add(CONTEXT_SET_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (mShowAlarmOption) {
                menu.add(CONTEXT_SET_ALARM, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (mShowShareOption) {
                menu.add(CONTEXT_SHARE, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context-menu actions. The ringtone, notification and alarm ids also serve as
     * runtime permission request codes in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_QUEUE_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_QUEUED = 14;
    private static final int CONTEXT_PLAY = 15;

    private static final int CONTEXT_DELETE_CACHED_FILE = 19;
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Passed to SetRingtoneService; the values are the same as RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM constants.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * The row comes from the item id and the action from the group id; handled groups return true,
     * unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound runs in steps: write-settings permission first, then storage
                // permission, then setAsSound. For example, without write-settings access the user
                // is first sent to the system screen, and the stored group and row resume the
                // chain in onActivityResult.
                case CONTEXT_SET_RINGTONE:
                    if (mShowRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, position);
                        }
                    }

                    break;

                case CONTEXT_SET_NOTIFICATION:
                    if (mShowNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION, position);
                        }
                    }

                    break;

                case CONTEXT_SET_ALARM:
                    if (mShowAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_SET_ALARM, position);
                        }
                    }

                    break;

                // Shares the selected row's text rather than the service's current track; a
                // missing row or playlist shows an error toast instead.
                case CONTEXT_SHARE: {
                    if (mShowShareOption) {
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            AudioItem currentItem = mPlaylist.getItem(position);
                            if (currentItem != null) {
                                String message = buildNowPlayingText(currentItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppTheme.getAppName(this, mThemeColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // With the cache service bound the download is queued directly; otherwise the
                // cache service is started with a download command that does not play afterwards.
                case CONTEXT_QUEUE_FOR_DOWNLOAD: {
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (mAudioCacheService == null) {
                                Intent download = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                download.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(download);
                            } else {
                                mAudioCacheService.queueDownload(item1.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it the request is dropped.
                case CONTEXT_CANCEL_DOWNLOAD: {
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if (item1 != null) {
                            mAudioCacheService.cancelDownload(item1.uri);
                        }
                    }

                    break;
                }

                // Downloads the track and has it played when done. The play intent carries the
                // row, playlist id, manager key prefix, title and a pending intent that reloads
                // the playlist file. Each PendingIntent gets a fresh IdGenerator code because
                // Android matches pending intents by request code and intent but not extras, so
                // reusing a code would fold different requests into one.
                case CONTEXT_CACHE: {
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            int playRequestCode = IdGenerator.next();
                            PendingIntent playPendingIntent;

                            // Make sure the service gets this info when the file gets downloaded
                            Playlist playlist = mPlaylist;
                            String displayName = item1.title;

                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460631_PlaylistManager.getKeyPrefix());

                            if (displayName != null && !displayName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", displayName);
                            }

                            Intent loadIntent = Audio460631_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.download(item1.uri, false, true, playPendingIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                    download.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(download);
                                }

                                String eventName = getEventName();
                                String player = getString(R.string.Audio460631_activity_title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_PLAY_QUEUED:
                // Both play entries start the chosen row the same way as a tap on the row.
                case CONTEXT_PLAY: {
                    playTrack(position);
                    String eventName = getEventName();
                    String player = getString(R.string.Audio460631_activity_title);
                    break;
                }

                // Deletes through the bound cache service, or by starting the cache service with a
                // delete command when it is not bound.
                case CONTEXT_DELETE_CACHED_FILE: {
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if (item1 != null) {
                            if (mAudioCacheService == null) {
                                Intent delete = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                startService(delete);
                            } else {
                                mAudioCacheService.deleteCache(item1.uri);
                            }
                        }
                    }

                    break;
                }
                // Stop and pause act only when the row is the current track of the playlist the
                // service is playing; autoplay is switched off first.
                case CONTEXT_PLAYER_STOP:
                    if (mAudioService != null && mPlaylist != null &&
                            mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);
                        startService(new Intent(mAudioService.getStopAction(),
                                null, this, mAudioService.getClass()));
                    }

                    break;

                case CONTEXT_PLAYER_PAUSE:
                    if (mAudioService != null && mPlaylist != null &&
                            mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(position)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);
                        startService(new Intent(mAudioService.getPauseAction(),
                                null, this, mAudioService.getClass()));
                    }

                    break;

                // For the service's current track this seeks to the start; in both branches the
                // cache service's size for that uri is set to 0, and the list is redrawn when
                // anything was done.
                case CONTEXT_PLAYER_PLAY_FROM_START:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean removed = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(position)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setItemSize(mPlaylist.getUri(position), 0);
                            }

                            removed = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setItemSize(mPlaylist.getUri(position), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Shows the progress dialog; its onPrepareDialog starts the fetch for
                // mPendingTrackItem.
                case CONTEXT_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if (item1 != null) {
                            mPendingTrackItem = item1;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Play hands the local playlist to the service and starts its current index, or 0 with no
     * playlist. Prev and next go through the service when it is on this playlist; otherwise only
     * the local cursor moves and the list is redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (mAudioService != null) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                        Intent playIntent =
                                new Intent(mAudioService.getPlayAction(),
                                           null, this, mAudioService.getClass());
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                                            (mPlaylist != null)
                                            ? mPlaylist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        String eventName = getEventName();
                        String player = getString(R.string.Audio460631_activity_title);
                    }

                    break;

                case R.id.pause:
                    if (mAudioService != null) {
                        serviceIntent = new Intent(mAudioService.getPauseAction(),
                                null, this, mAudioService.getClass());
                        startService(serviceIntent);
                    }

                    break;

                case R.id.stop:
                    if (mAudioService != null) {
                        serviceIntent = new Intent(mAudioService.getStopAction(),
                                null, this, mAudioService.getClass());
                        startService(serviceIntent);
                    }

                    break;

                case R.id.prev:
                    if (isPlaybackForThisPlaylist()) {
                        serviceIntent = new Intent(mAudioService.getPreviousAction(),
                                null, this, mAudioService.getClass());
                        startService(serviceIntent);
                    } else if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaybackForThisPlaylist()) {
                        serviceIntent = new Intent(mAudioService.getNextAction(),
                                null, this, mAudioService.getClass());
                        startService(serviceIntent);
                    } else if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                       getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                          getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, and the
     * music controls must be inflated before the buttons are looked up and wired. Saved state is
     * then restored and the playlist source chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460631_activity_title);

        // MUSIC CONTROLS
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated root keeps the id it has in music_controls.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View localView = controlStub.inflate();
            // When the stub yields no view the stub is hidden so no empty space is left in the
            // layout.
            if (localView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses mRecyclerView without null checks.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mThemeColor == -1) {
            mThemeColor = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // A non-null pending track on restore means a fetch was interrupted; gettingTrackInfo then
        // keeps the playlist load below free of an age limit.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            mLastHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            mPendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (mPendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            mStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the saved title straight back into the title view before any broadcast arrives.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mProgressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent activityIntent = getIntent();
        // The autoplay row is read only on a fresh start; -1 means no autoplay, and restoring from
        // state never restarts playback.
        if (activityIntent != null && savedInstanceState == null) {
            int autoplayTrack = activityIntent.getIntExtra(
                    AUTOPLAY_TRACK_KEY, -1);

            mAutoPlayTrack = autoplayTrack;

            activityIntent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // otherwise the playlist is built directly from the resource arrays. When the manager is
        // busy no new request is sent; its result arrives through the receiver registered in
        // onStart, and an expand in progress resumes the refresh animation.
        if (!Audio460631_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460631_track_types, R.array.Audio460631_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                long maxAgeMillis = 0L;
                // Only accept a saved playlist that is at most a day old unless restoring track info
                if (!mShowingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is one day; a saved playlist older than that is not accepted and
                    // PLAYLIST_NOT_LOADED leads to a fresh expand.
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460631/playlist_73";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                                             R.array.Audio460631_track_files,
                                             R.array.Audio460631_track_titles,
                                             R.array.Audio460631_track_descriptions,
                                             R.array.Audio460631_track_types);

                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                mPlaylist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460631_track_types, R.array.Audio460631_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }

            if (Audio460631_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            mDisplayRotation = d.getRotation();
        }

        // Derives the control colors from the toolbar theme, since no explicit theme color is
        // known yet.
        applyThemeColor(-1);
    }


    /**
     * The active color comes from the argument or, for -1, from the toolbar theme's text color;
     * the inactive color is derived from it when a toolbar theme exists. Playback buttons and time
     * texts take the active color, shuffle and repeat the inactive one until their mode icons are
     * redrawn.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                mActiveColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            mActiveColor = themeColor;
        }

        mInactiveColor = mActiveColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mInactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, theme),
                    mActiveColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView softButton = (TextView) findViewById(R.id.track_title);
        if (softButton != null) {
            softButton.setTextColor(mActiveColor);
        }

        softButton = (TextView) findViewById(R.id.time_current);
        if (softButton != null) {
            softButton.setTextColor(mActiveColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        softButton = (TextView) findViewById(R.id.time_total);
        if (softButton != null) {
            softButton.setTextColor(mActiveColor);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With service and playlist both ready, a pending autoplay plays when the
     * service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio460631));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreListPosition();

        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean playlistPlaying =
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() &&
                                !playlistPlaying)) {
                    // For example, autoplay row 2 with the service paused on this same playlist
                    // does not restart playback; either way the requested row is consumed by
                    // resetting mAutoPlayTrack to -1.
                    playTrack(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            } else if (mAutoPlayPending) {
                boolean playlistPlaying =
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() &&
                                !playlistPlaying)) {
                    playTrack(0);
                }
            }

            // Cleared once service and playlist were both present, whether or not a track started.
            mAutoPlayPending = false;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the reused toast's text is replaced and shown
     * again.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(messageText);
                mToast.show();
            }
        }
    }
    /**
     * Marks the row current locally, then, when the adapter yields an item and the service is
     * bound, hands the playlist to the service and starts that row. Without a service or adapter
     * item only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (currentItem != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(mAudioService.getPlayAction(),
                               null, this, mAudioService.getClass());

            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next updateMusicControls take the title
            // from the service, because it refreshes the title whenever that view is null.
            mTrackTitleView = null;
            // If the connection has not completed, the service is bound with the play intent and
            // onServiceConnected redraws the controls; otherwise they are redrawn now.
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(playIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMusicControls();
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the
     * repeat icon and stores the mode in the preferences.
     *
     * @param repeatMode the new repeat mode
     * @param message    the message to show in a Toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        // The stored value is what getRepeatMode reads first, so it overrides the modes held by
        // the playlist and the service from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and the service's playlist,
     * updates the shuffle icon and stores the mode in the preferences.
     *
     * @param shuffleMode
     *            the shuffle mode
     * @param message
     *            the message to show to the user in a Toast pop-up.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        // The local playlist is reshuffled, and the service's playlist only when its order differs
        // from the local one, so a service holding the same object, as after onServiceConnected
        // adopted it, is not shuffled a second time.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistChanged = true;
                if (mPlaylist != null) {
                    playlistChanged = !playlist.hasSameOrder(mPlaylist);
                }

                if (playlistChanged) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // As with repeat mode, the stored name is what getShuffleMode reads first on later calls.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Returns the current shuffle mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get it from the Preferences, if available. Otherwise get it from the
        // playlist or the Service. If that fails, assume SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        // readShuffleMode falls back to SEQUENTIAL itself, so the playlist, service and default
        // branches run only when the preferences object is null.
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns the current repeat mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get it from the Preferences, if available. Otherwise get it from the
        // playlist or the Service. If that fails, assume OFF.
        Playlist.RepeatMode repeatMode = readRepeatMode();
        // readRepeatMode falls back to OFF itself, so these branches run only when the preferences
        // object is null.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Redraws both indicators from the effective modes, which come from the preferences when they
     * are available.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Updates the Shuffle icon. This does not change the shuffle mode.
     *
     * @param mode
     *            the desired mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only switches to the active tint; every other
        // mode sets the plain shuffle drawable with the inactive tint.
        ImageButton shuffleIconView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconView.setColorFilter(mInactiveColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIconView.setColorFilter(mActiveColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIconView.setColorFilter(mInactiveColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
     * with the active tint, and OFF uses it with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIconView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            switch (mode) {
                case OFF:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(mInactiveColor,
                                                  PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconView.setColorFilter(mActiveColor,
                                                  PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.resolveColor(this,
                                                               R.attr.colorPrimary));
                    repeatIconView.setColorFilter(mActiveColor,
                                                  PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(mInactiveColor,
                                                  PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts exist, adds the uri for remote
     * items, and uses the uri alone when there is no title. For example title "Intro" with only
     * year "2001" gives "Intro (2001)". The result is always wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    title = text + ")";
                }

                if (item.isRemote()) {
                    status = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    status = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    status = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }
    /**
     * The pause button replaces play only when playing and the service is on this playlist; any
     * other combination shows play. Buttons are looked up again if not cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlaybackForThisPlaylist()) {
            if (mPlayButton == null) {
                mPlayButton = (ImageButton) findViewById(R.id.play);
            }

            if (mPlayButton != null) {
                mPlayButton.setVisibility(View.GONE);
            }

            if (mPauseButton == null) {
                mPauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (mPauseButton != null) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPlayButton == null) {
                mPlayButton = (ImageButton) findViewById(R.id.play);
            }

            if (mPlayButton != null) {
                mPlayButton.setVisibility(View.VISIBLE);
            }

            if (mPauseButton == null) {
                mPauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (mPauseButton != null) {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mStatusText is updated even when the title view cannot be found, so the text still goes into
     * the saved state.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (mTimeCurrentView == null) {
            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (mTimeCurrentView != null) {
            mTimeCurrentView.setText(timeText);
        }
    }

    /**
     * Starts blinking the current time TextView.
     */
    private void startBlinking() {
        if (mBlinkHelper != null) {
            mBlinkHelper.start();
        }
    }

    /**
     * Forces the time view visible after stopping so blinking never leaves it hidden; with no
     * cached time view the timer is left running.
     */
    private void stopBlinking() {
        if (mBlinkHelper != null && mTimeCurrentView != null) {
            mBlinkHelper.stop();
            mTimeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the total time text for the currently-playing track.
     *
     * @param timeText
     *            the formatted total time.
     */
    private void setTotalTimeText(String timeText) {
        if (mTimeTotalView == null) {
            mTimeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (mTimeTotalView != null) {
            mTimeTotalView.setText(timeText);
        }
    }

    /**
     * Without a service on this playlist the controls are reset and disabled and the placeholder
     * title shown. Otherwise the bar is enabled; for a prepared track the maximum, position, times
     * and title come from the service, and the progress loop starts while playing.
     */
    private void updateMusicControls() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService == null || isPlaybackForThisPlaylist() == false) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                mSeekBar.setEnabled(true);
                if (mAudioService.isPrepared()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The service's text replaces the title when the title view is not cached yet,
                    // no text is known, or only the placeholder is showing.
                    if (mTrackTitleView == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }

                    int pos = mAudioService.getCurrentPosition();
                    String posStr;
                    // A position or duration of -1 is shown as "0:00"; for example, a duration of
                    // -1 leaves the total time at "0:00" while the bar keeps the maximum from
                    // getDuration.
                    if (pos != -1) {
                        mSeekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    } else {
                        mSeekBar.setProgress(0);
                        posStr = "0:00";
                    }

                    setCurrentTimeText(posStr);
                    int total = mAudioService.getDuration();
                    if (total != -1) {
                        posStr = TimeFormatter.format(total);
                    } else {
                        posStr = "0:00";
                    }

                    setTotalTimeText(posStr);
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressRunnable, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }


                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the drag either way. Progress set by broadcasts or the loop has
                // fromUser false and does not seek.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlaybackForThisPlaylist()) {
                                mAudioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                });

                updatePlayPauseButtons(mAudioService.isPlaying());
            }
        }
    }


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // The binder's serviceRef supplies the service and may return null, which the later null
        // checks allow for. The controls are drawn first, then the playlists are reconciled and
        // any pending autoplay is started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder createBinder = (ServiceBinder) service;
            mAudioService = (AudioService) createBinder.serviceRef.get();

            mServiceBound = true;
            updateMusicControls();

            if (mAudioService != null && isPlaybackForThisPlaylist()) {
                if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconcile the activity's playlist with the one held by the service
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                // With no service playlist, or an empty one, the service takes the local one; for
                // the same playlist the activity adopts the service's object so both share index
                // and state; for a different playlist neither side changes.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have one yet
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                } else {
                    if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                        // They represent the same playlist
                        mPlaylist = servicePlaylist;
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay row plays only when the service is stopped or paused on
                // another playlist, while a pending autoplay without a row always starts track 0
                // here.
                if (mAutoPlayTrack >= 0) {
                    boolean playlistPlaying =
                            mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    if (mAudioService.isStopped() ||
                            (mAudioService.isPaused() &&
                                    !playlistPlaying)) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; mAudioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {

        // Switches the cache service to the shared cache file, merges this screen's own cache file
        // into it, then starts the sync task, so the sync checks items against the merged records.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder createBinder = (ServiceBinder) service;
            mAudioCacheService = (AudioCacheService) createBinder.serviceRef.get();

            mCacheBound = true;
            mAudioCacheService.switchCache("audio_cache.dat");
            mAudioCacheService.mergeAndDelete("Audio460631_cache.dat");
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.mActivity = Audio460631.this;
            mCacheSyncTask.execute();
        }

        // Clears the bound flag and the loader reference when the cache service goes away
        // unexpectedly.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            mPlaylistLoader = null;
        }
    };

    /**
     * Turns on the Refresh button's animation, or remembers to do so once the
     * menu item exists.
     *
     * @see #stopRefreshAnimation()
     */
    final private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows its progress; with no item yet the
        // request is remembered in mProgressActive for onCreateOptionsMenu.
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mProgressActive = false;
        } else {
            mProgressActive = true;
        }
    }

    /**
     * Turns off the Refresh button's animation.
     */
    final private void stopRefreshAnimation() {
        // Collapses the refresh action view when present and drops any deferred request.
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }

        mProgressActive = false;
    }


    /**
     * An empty playlist built from the current modes is placed in the manager's static slot before
     * the service starts; the manager then fills it from the four resource arrays, saves it under
     * PLAYLIST_FILENAME and broadcasts PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Tell the PlaylistManager service to do it
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460631.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460631_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460631/playlist_73";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460631_PlaylistManager.setCurrentPlaylist(expander.build());

        int filesResId = R.array.Audio460631_track_files;
        int titlesResId = R.array.Audio460631_track_titles;
        int descriptionsResId = R.array.Audio460631_track_descriptions;
        int typesResId = R.array.Audio460631_track_types;

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        descriptionsResId);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Remembers the request, then asks for storage permission: with a rationale dialog when
     * Android says one is due, otherwise directly, using the group id as request code. When
     * already granted the sound is set immediately and the pending request cleared.
     */
    private void requestStoragePermission(final int contextType, final int trackIndex) {
        mPendingPermissionType = contextType;
        mPendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplainRequest =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplainRequest) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The listener runs after this method has returned,
                                                  // so it reads the stored type, which equals
                                                  // contextType here.
                                                  ActivityCompat.requestPermissions(
                                                          Audio460631.this,
                                                          new String[]{
                                                                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          mPendingPermissionType);

                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  mPendingPermissionType = -1;
                                                  mPendingTrackIndex = -1;
                                                  break;

                                              default:
                                                  mPendingPermissionType = -1;
                                                  mPendingTrackIndex = -1;
                                                  break;
                                          }

                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          mPendingPermissionType = -1;
                                          mPendingTrackIndex = -1;

                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextType);
            }
        } else {
            // We have permission, do it already
            switch (contextType) {
                case CONTEXT_SET_RINGTONE:
                    setAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case CONTEXT_SET_NOTIFICATION:
                    setAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case CONTEXT_SET_ALARM:
                    setAsSound(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            mPendingPermissionType = -1;
            mPendingTrackIndex = -1;
        }
    }
    /**
     * With no telephony service available the device is treated as having a phone; PHONE_TYPE_NONE
     * means no radio, such as on a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and for ringtones that the device has a phone; the first failed
     * check shows its own toast. Otherwise SetRingtoneService receives the item, playlist folder
     * and sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem audioItem =
                        (mPlaylist.isValidIndex(trackIndex))
                                ? mPlaylist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || soundType != RINGTONE_TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this,
                                               SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
                                            audioItem);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
                                            mPlaylist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
                                            soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                          getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a human-readable string for the specified sound's type.
     */
    private String getSoundTypeName(int soundType) {
        int textId;
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(textId);
    }

    /**
     * Each tick moves the bar and time text to the service's position and reposts itself one
     * second later while the service is playing. Pausing, stopping, or onStop setting mSeekBar to
     * null ends the loop.
     */
    private Runnable mProgressRunnable = new Runnable() {

        @Override
        public void run() {
            if (mAudioService != null && mSeekBar != null) {
                String posStr;
                int pos = mAudioService.getCurrentPosition();
                if (pos != -1) {
                    mSeekBar.setProgress(pos);
                    posStr = TimeFormatter.format(pos);
                } else {
                    mSeekBar.setProgress(pos);
                    posStr = "0:00";
                }

                setCurrentTimeText(posStr);
                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Returns the Preferences instance shared by the audio activities.
     *
     * @return the SharedPreferences instance.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                                    "com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }



    /**
     * Reads the shuffle mode from the Preferences, defaulting to SEQUENTIAL.
     * Returns null only if the Preferences are unavailable.
     *
     * @return the Playlist.ShuffleMode or null.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String temp =
                    prefs.getString(PREF_PLAYLIST_MODE,
                                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(temp);
        }

        return mode;
    }

    /**
     * Reads the repeat mode from the Preferences, defaulting to OFF. Returns
     * null only if the Preferences are unavailable.
     *
     * @return the Playlist.RepeatMode or null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException; a missing key yields OFF.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String temp =
                    prefs.getString(PREF_REPEAT_MODE,
                                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(temp);
        }

        return mode;
    }

    /**
     * Keys in the shared preferences file; the values are enum constant names written by
     * setRepeatMode and setShuffleMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Further context-menu group ids; they must stay distinct from the group ids declared above,
     * since one switch in onContextItemSelected dispatches on all of them.
     */
    private static final int CONTEXT_PLAYER_STOP = 17;
    private static final int CONTEXT_PLAYER_PAUSE = 16;
    private static final int CONTEXT_PLAYER_PLAY_FROM_START = 18;
    /**
     * Name of the playlist file passed to every load, save and expand request and to the reload
     * intent used after a cached download.
     */
    private static final String PLAYLIST_FILENAME = "Audio460631_playlist.json";
    /**
     * Intent extra holding the row to play automatically on a fresh start; -1 or absent means
     * none.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

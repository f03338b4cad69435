/*
 * Shows one module's playlist of audio tracks and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks have downloaded copies. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, cancels
 * the cache sync, unbinds the services and unregisters the receivers. The playlist is either built
 * straight from four resource arrays or, when those arrays mark it as expandable, loaded or
 * expanded by Audio460562_PlaylistManager, whose broadcasts swap in the new playlist and hand it
 * to the service. Playback broadcasts from the service drive the seek bar, time labels, title and
 * play/pause buttons, but only while the service holds this activity's playlist. Shuffle and
 * repeat modes are stored in shared preferences and read back on every query. Context menu choices
 * lead to track info dialogs, cache actions, or setting a track as ringtone, notification or alarm
 * sound after permission checks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.widget.AdapterView;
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
 * Main activity for the Audio module
 */
public class Audio460562 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
/// region Fields

    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog dialog mechanism: TRACK_INFO_DIALOG_ID
     * shows the finished details, and this one is the indeterminate progress dialog shown while
     * metadata is fetched, which also starts the fetch from onPrepareDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These three values match the context menu group ids 1, 2 and 3, so a menu group becomes the
     * pending type and is then reused as the runtime permission request code that
     * onRequestPermissionsResult switches on.
     */
    private static final int RINGTONE_REQUEST_ID = 1;
    /**
     * Notification sound request; mapped to RingtoneManager.TYPE_NOTIFICATION when the storage
     * permission arrives.
     */
    private static final int NOTIFICATION_SOUND_REQUEST_ID = 2;
    /**
     * Alarm sound request; mapped to RingtoneManager.TYPE_ALARM when the storage permission
     * arrives.
     */
    private static final int ALARM_SOUND_REQUEST_ID = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult; kept
     * apart from 1 to 3 so onActivityResult can tell it from the permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_ID = 50;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity consults the same gate when shouldShowAds is
     * asked.
     */
    private static final MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Last non -1 background colour passed to applyColors, applied to the music controls bar.
     */
    private int layoutBackgroundColor;
    /**
     * Mirrors the text last written to the track title label; saved as "StatusText" in instance
     * state and compared with the no_track string to decide whether a new title may replace it.
     */
    private String currentTrackText;
    /**
     * Set from the binder's serviceRef in onServiceConnected and cleared in onDestroy; most
     * methods check it for null because broadcasts and clicks can arrive before the connection
     * completes.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop, which is also the guard against registering it
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Tracks the cache service connection; set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; when it is null, the cache menu actions fall back to starting
     * AudioCacheService with explicit action intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation pass runs per connection.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in again by
     * onPrepareDialog every time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved on rotation and re-applied after layout so a
     * long description reopens where it was.
     */
    int trackInfoScrollY;
    /**
     * Title and the following metadata strings are the content shown in the track info dialog;
     * each is saved and restored across recreation, and an empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while it is non-null the progress dialog's prepare step
     * starts a fetch, and it is parcelled into instance state so the fetch restarts after
     * recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null whenever a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty; hasNewStatus compares against it
     * so the same stream is not queried again right away.
     */
    volatile String lastBadHtml;


    /**
     * True when the resource arrays describe a playlist that Audio460562_PlaylistManager must load
     * or expand; it selects the loading path in onCreate and onRestart and whether onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Request to start the first track once the service and playlist are both ready; onCreate sets
     * it to false, and each consumer clears it after use.
     */
    private boolean needsAutoPlay;


    private boolean retainingConfig;
    /**
     * Theme resolved once in the first onCreate; -1 means not resolved yet, and the value is used
     * to look up the app name for share text.
     */
    int defaultThemeId = -1;

    /**
     * List of tracks; onCreate assumes the layout always contains it, since it is used without a
     * null check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null before the options menu exists or when the refresh action was
     * removed, in which case the spinner is deferred through refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
     * can start it; also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel
     * and saved so a recreated activity reshows it.
     */
    boolean showingTrackInfo;
    /**
     * Pending sound type (1, 2 or 3) and list position carried across the write-settings and
     * storage permission steps; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so rapid mode changes replace the visible message instead of
     * stacking toasts.
     */
    private Toast toast = null;
    /**
     * Icon and text colours; the initial values stay only until applyThemeColors replaces them,
     * which onCreate does.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Whether the AudioService connection is live; set in onServiceConnected and cleared on
     * disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind again before the connection
     * callback arrives; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries and the share action; each is checked both
     * when the menu is built and when an item is selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * When true the share item is forced onto the app bar with its own icon; when false it is
     * removed from the menu.
     */
    private boolean showShareIcon = true;
    /**
     * Visibility of the current-time label on the next blink tick; flipped by each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread, which the dialog
     * calls made from task callbacks rely on.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once, either on service connection or when the playlist view is refreshed.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * Playlist shown in the list; it may be replaced by the service's own instance when both
     * describe the same playlist, so that current index and state stay shared.
     */
    private Playlist playlist;

    private PlaylistLoader audioListHolder;

    /**
     * Playback views are looked up lazily and cached; seekBar and trackTitleView are cleared in
     * onStop so the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One connection object per service, kept so onStop can pass the same instances to
     * unbindService.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();
    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();

/// endregion

/// region Nested classes

//==============================================================================================
// Nested classes
//==============================================================================================

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the activity's playlist and both services
         * through it, from the background thread.
         */
        Audio460562 activity;

        /**
         * Reconciles the cache records of every playlist item with the files on disk and, when the
         * audio service is bound, with what it is playing; returns Boolean.TRUE when any record
         * changed so onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // Without both a playlist and the cache service there is nothing to compare, and the
            // task returns false.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            else
            {
                // With caching disabled, every fileExists check below is false, so any item marked
                // downloaded is reset as if its file were gone.
                boolean storeCache = CacheSettings.isCacheEnabled();
                boolean queueDownload = CacheSettings.isAutoDownloadEnabled();

                // Two passes: with the audio service bound, the playing state of the current item
                // is also written back; without it, only download flags are checked.
                if (activity.audioService != null)
                {
                    // Playing states are reported only when the service holds this same playlist;
                    // otherwise an empty placeholder item is used as the one to compare against
                    // each row.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < numItems; itemIndex++)
                    {
                        // Checked before each item so cancel(true) from onStop ends the pass early
                        // on large playlists.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(itemIndex);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // The downloaded flag is trusted only if a non-empty file name
                                // maps to an existing file under the cache service's item path.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = storeCache && (activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // A record in state DOWNLOADED without the flag is repaired in
                                    // either direction: the flag is set if the file exists,
                                    // otherwise the state drops back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = storeCache && (activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                        if (fileExists)
                                        {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, items still QUEUED are queued again,
                                // except live streams and items that cannot be downloaded.
                                if (queueDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING state left on an item that is no
                                    // longer the service's current item is reset to STOPPED.
                                    if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                            (!isCurrentPlaylist || !isCurrentItem))
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current item gets its live state written: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playingStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playingStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playingStatus = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setItemStatus(uri, playingStatus);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    playingStatus = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(uri, playingStatus);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only the file checks run, and items whose records are
                    // already consistent are skipped with continue so they do not count as
                    // updates.
                    int numItems = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < numItems; itemIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(itemIndex);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = storeCache && (activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (fileExists)
                                    {
                                        // Downloaded and the file is present: nothing to change,
                                        // so updated is not set for this item.
                                        continue;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = storeCache &&
                                                (activity.audioCacheService != null &&
                                                        cacheItem.fileName != null &&
                                                        cacheItem.fileName.length() > 0 &&
                                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                        if (fileExists)
                                        {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        // Not downloaded and not in state DOWNLOADED: nothing to
                                        // repair.
                                        continue;
                                    }
                                }

                                // Reached only after one of the repairing writes above.
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast does not fail for a completed
            // task.
            boolean updated = (Boolean) result;

            // A cancelled task skips the redraw, because onStop may already have released the view
            // state.
            if (!isCancelled() && updated)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the shown
     * one and is handed to the service, a failed load turns into an expand request, and an
     * expanding error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Decides whether the service is given the new playlist directly at the end of this
            // branch.
            boolean updateService = true;

            if ("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is not updated when it is unbound or holds a different playlist, so
                // loading this module's list never takes over another playlist that is playing; a
                // service with no playlist, or with this one, is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                // getShuffleMode and getRepeatMode read the saved preferences first, so the loaded
                // playlist takes the user's current choices rather than what was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static holder rather than in the
                // intent; a null there means nothing changes except the early exit.
                Playlist loadedPlaylist = Audio460562_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track across to the new instance before the
                    // list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager's save action.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the seek bar, times and buttons for whatever the service is now
                    // doing with this playlist.
                    refreshPlaybackUi();

                    // A paused session on this playlist resumes the blinking time label, which
                    // refreshPlaybackUi does not start.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be used, so it is rebuilt from the resource arrays; the
                // manager replies later with PLAYLIST_EXPANDED.
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same guard as for a loaded playlist; the manager saves an expanded playlist
                // itself because requestPlaylistExpand sets SAVE_AFTER_EXPANDING.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio460562_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; valueOf throws IllegalArgumentException on a
                // name that PlaylistStatus does not define.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        // Only an expansion error has a visible effect here: the spinner that
                        // requestPlaylistExpand started is stopped.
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
     * Applies AudioService broadcasts to the controls: state changes, seek position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's progress never appears here.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                String stateAction = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAction);

                switch (state)
                {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped resets the position to 0:00, shows the play button, stops the
                    // blinking and blanks the title unless it already shows the no-track
                    // placeholder.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again before use.
                            seekBar = (SeekBar) Audio460562.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (currentTrackText != null && !currentTrackText.equals(Audio460562.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button at once,
                    // before any position updates arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the list so each row can show the new playing or
                // paused marker.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position arrives as an int extra, the same unit the seek bar's max is set
                    // from (audioService.getDuration), and is shown through TimeFormatter.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track placeholder; with the service stopped, any other
                // text blanks the title unless the placeholder is already shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (currentTrackText != null && !currentTrackText.equals(Audio460562.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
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
     * Receives the AudioService instance, then reconciles the activity's playlist with the
     * service's and runs any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is expected to return a ServiceBinder; any other binder type makes this
            // cast throw.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            // A paused session on this playlist restarts the blinking that refreshPlaybackUi does
            // not start.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one is given this activity's list, with
                // auto-play off so it does not start by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The launch intent's track plays only if the service is stopped, or paused on a
                // different playlist, so an existing session is not interrupted; the request is
                // consumed either way.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Icons are updated last because the mode getters may fall back to the service once it
            // is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // bindRequested stays set, so onStart does not bind again and onStop still unbinds.
            serviceBound = false;
        }
    }

    private class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Same ServiceBinder pattern as the audio connection, with the cache service behind
            // serviceRef.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // Switches the service to the shared cache file, then merges this module's own cache
            // file into it and deletes that file; the sync below then sees the merged records.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460562_cache.dat");
            // A new sync task starts on every connection and replaces any reference to an earlier
            // one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460562.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clears the loader reference along with the connection flag.
            audioListHolder = null;
        }
    }

/// endregion

/// region Handlers

//==============================================================================================
// Handlers
//==============================================================================================

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Runs on each BlinkTimer tick and flips the current-time label between visible and
        // invisible; it does nothing until the label has been looked up.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once a second and reschedules itself on the seek bar only while
     * playback continues, so a pause or stop ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

/// endregion

/// region Overridden methods

//==============================================================================================
// Overridden methods
//==============================================================================================

    @Override
    protected String getActivityType()
    {
        // Activity type string passed to the base class.
        return "Audio";
    }

    @Override
    protected void setContentLayout()
    {
        // Layout inflated by the base class; it must contain the music_controls stub and the
        // recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores dialog and refresh state, then either builds the
        // playlist from resources or asks the playlist manager to load it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460562_activity_title);

        // The controls bar is inflated from a stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id, which applyColors later finds as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached from an earlier lookup; otherwise they are found and wired
        // to this activity's onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);

        if (buttonPrev != null)
        {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);

        if (buttonNext != null)
        {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonShuffle != null)
        {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (buttonRepeat != null)
        {
            buttonRepeat.setOnClickListener(this);
        }

        // The recycler is required: the next lines and several handlers use it without checking
        // for null.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once, so a theme set after the first onCreate does not change the app name
        // used in share text.
        if (defaultThemeId == -1)
        {
            defaultThemeId = AppTheme.getThemeId(this);
        }

        boolean listShown = false;

        // Restores the dialog content, title text and refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at save time counts as list-shown, so the playlist load
            // below asks for a max age of 0 rather than 24 hours.
            listShown = gettingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackText = savedInstanceState.getString("StatusText");

            if (currentTrackText != null)
            {
                setTrackTitle(currentTrackText);
            }

            // The refresh spinner is started later by onCreateOptionsMenu if this restored flag is
            // set.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the auto-play extra; a recreated activity must not replay the
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is not already loading, the resource arrays decide between a managed
        // load and a playlist built here.
        if (!Audio460562_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460562_track_types, R.array.Audio460562_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS; while a track info dialog
                // or fetch is being restored, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !listShown ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the files, titles, descriptions
                // and types arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio460562/playlist_6";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460562_track_files, R.array.Audio460562_track_titles, R.array.Audio460562_track_descriptions, R.array.Audio460562_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, so only the flags are set; the manager's broadcast will
            // deliver the playlist later.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460562_track_types, R.array.Audio460562_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion already underway; if the menu is not ready it is
            // deferred.
            if (Audio460562_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start so changes made elsewhere take
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, and only once until onStop clears the flags;
        // BIND_AUTO_CREATE starts them if they are not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, Audio460562.this, AudioService.class)
                .putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only while its field is
        // null, which onStop resets.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls with whatever is known now; the connection callback redraws them once
        // the service is bound.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // A managed playlist is saved on every stop unless the manager is already saving it.
        if (playlistExpandable && !Audio460562_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption stops a running reconciliation pass; the task then skips
        // its redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound together because onStart always binds both.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        // The blink timer is stopped here as well as in stopBlinking, so no tick outlives the
        // activity.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the first fully visible row so the list reopens at the same place.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to a managed playlist, ads refresh and the stored status decides the next
        // step: an expanded playlist is expanded again, a saved one is reloaded if it is under 24
        // hours old.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio460562_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved only when present, so onCreate's listShown check
        // reflects a fetch that was actually underway.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset of the info dialog is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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

        // Saved under "StartProgressWhenActionReady" and read back into refreshInProgress by
        // onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTrackText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share icon is enabled, the share item is forced onto the app bar with its own
        // drawable.
        if (showShareIcon)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for managed playlists; a spinner requested before the menu
        // existed starts here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the menu to the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // select the current shuffle mode and repeat mode

        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);

        // Checks the shuffle submenu entry that matches the mode getShuffleMode reports.
        if (menuShuffle != null)
        {
            SubMenu subMenu = menuShuffle.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuShuffleOption = subMenu.findItem(resId);

                if (menuShuffleOption != null)
                {
                    menuShuffleOption.setChecked(true);
                }
            }
        }

        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);

        if (menuRepeat != null)
        {
            SubMenu subMenu = menuRepeat.getSubMenu();

            if (subMenu != null)
            {
                MenuItem menuRepeatOption = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;

                // ONE_TRACK and ALL_TRACKS have their own entries; any other mode checks
                // repeat-off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                }

                menuRepeatOption = subMenu.findItem(resId);

                if (menuRepeatOption != null)
                {
                    menuRepeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            // This handler always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh:
                saveScrollPosition();
                requestPlaylistExpand();
                buildEventName();
                String provider = "" + Audio460562.this.getString(R.string.Audio460562_activity_title);
                break;

            // Menu choices pass no toast text, unlike the indicator buttons in onClick.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;

            // Repeat choices apply only once a playlist exists; otherwise the base class handles
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            // Share text comes from the service's now-playing text when a track is prepared,
            // otherwise from the playlist's current item, and finally falls back to the app name.
            case R.id.share:
            {
                String title = "";

                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();

                    // A blank title or the no-track placeholder leaves the text empty so the
                    // fallbacks below can apply.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, title);
                    }
                    else
                    {
                        title = "";
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    // Remote items also share their URI, appended after any title text.
                    if (item2 != null && item2.isRemote())
                    {
                        if (title.length() > 0)
                        {
                            title += " " + item2.uri;
                        }
                        else
                        {
                            title = item2.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int position = playlist.getCurrentIndex();

                        // -1 means the playlist has no current track, and the text stays empty.
                        if (position != -1)
                        {
                            AudioItem item2 = playlist.getCurrentItem();
                            title = buildListeningText(item2);
                        }
                    }
                }

                // Example: with nothing prepared and no current track, the text becomes
                // listening_to formatted with the app name.
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppTheme.getAppName(this, defaultThemeId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stopping goes through the service's own stop action intent rather than a
                    // direct call.
                    startService(new Intent(audioService.getStopAction(), null, Audio460562.this, audioService.getClass()));
                }

                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the saved fields, or for the progress dialog starts the
        // metadata fetch that will replace it.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // Skips filling when the flag was cleared or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text;
                    View itemHeading;
                    View itemLine;
                    ScrollView scrollView;

                    // An empty title shows the track_has_no_title string instead.
                    String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(value);
                    }

                    itemHeading = trackInfoView.findViewById(R.id.artist_heading);
                    itemLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream info and description each have a heading,
                    // divider and text, all shown when the value is non-empty and all hidden
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.VISIBLE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.GONE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    itemHeading = trackInfoView.findViewById(R.id.album_heading);
                    itemLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.VISIBLE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.GONE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    itemHeading = trackInfoView.findViewById(R.id.year_heading);
                    itemLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.VISIBLE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.GONE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    itemHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.VISIBLE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.GONE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    itemHeading = trackInfoView.findViewById(R.id.description_heading);
                    itemLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.VISIBLE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // restored offset can take effect.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (itemHeading != null)
                        {
                            itemHeading.setVisibility(View.GONE);
                        }

                        if (itemLine != null)
                        {
                            itemLine.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // With no item to fetch, the progress dialog is removed after this prepare call
                // returns.
                if (gettingTrackItem != null)
                {
                    final AudioItem item = gettingTrackItem;

                    // Live streams are queried for stream status; other items for file or remote
                    // tag metadata.
                    if (item.type.isLiveStream())
                    {
                        // A stream whose last query returned empty metadata is not queried again;
                        // its dialog is shown from the item alone.
                        if (hasNewStatus(item.uri))
                        {
                            gettingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(final TrackMetadata metadata)
                                {
                                    // Empty metadata is detected by identity with
                                    // TrackMetadata.empty(); the stream's URI is remembered so the
                                    // next request skips the query.
                                    if (metadata == TrackMetadata.empty())
                                    {
                                        showStreamInfo(item, TrackMetadata.empty());
                                        lastBadHtml = item.uri;
                                        return;
                                    }
                                    showStreamInfo(item, metadata);
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showStreamInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final TrackMetadata info)
                            {
                                // Empty results just close the progress dialog; no info dialog
                                // appears.
                                if (info == TrackMetadata.empty())
                                {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    Audio460562.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    return;
                                }

                                trackInfoTask = null;
                                gettingTrackItem = null;
                                Audio460562.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                // Tag metadata supplies the title when non-empty, otherwise the
                                // item's own title; the description always comes from the item,
                                // and the stream row is blanked.
                                trackInfoTitle = info.getSongTitle() != null && info.getSongTitle().length() > 0 ? info.getSongTitle() : item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Audio460562.this.showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };

                        // Assets are read through a file descriptor, with the playlist folder (or
                        // the built-in folder when there is no playlist) prefixed to the item URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String uri = item.uri;
                                String filename = uri;
                                String directory = playlist != null ? playlist.folder : "Audio460562/playlist_6";

                                // Example: folder "Audio460562/playlist_6" and URI "a.mp3" open
                                // "Audio460562/playlist_6/a.mp3"; an empty folder leaves the URI
                                // as it is.
                                if (directory != null && !"".equals(directory))
                                {
                                    filename = directory + "/" + uri;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the fallback below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                // The fallback is posted so the dialog changes happen after
                                // onPrepareDialog returns.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // fall back to the details the item itself carries
                                            Audio460562.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            fillStreamInfo(item, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio460562.this.showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }

                                return;
                            }
                        }
                        else
                        {
                            // Any other item is fetched by its URI in the background.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Audio460562.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
            }

            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops onSaveInstanceState from marking the
                                // dialog for reshowing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request creates a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            Audio460562.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the list position, since onCreateItemContextMenu adds each
        // entry with the row position as its id; the group id selects the action.
        int index = item.getItemId();

        // An invalid position is passed straight to the base class.
        if (index != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm follow the same path: the write-settings
                // permission first, then storage, then setItemAsSound.
                case 1:
                    if (showRingtoneMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            gettingTrackItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }

                // Shares the selected item's listening text, or the app name when that text comes
                // out empty.
                case 4:
                    if (showShareMenu)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null)
                            {
                                String listeningText = buildListeningText(selectedItem);

                                if (listeningText.length() == 0)
                                {
                                    listeningText = getString(R.string.listening_to, AppTheme.getAppName(this, defaultThemeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads the item and hands the cache service a PendingIntent that starts
                // playback at this index once the download allows it.
                case 11: // play while caching
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Unique request codes from IdGenerator keep the play and reload
                            // PendingIntents distinct, since the system would otherwise treat
                            // matching intents as the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager key prefix and a nested PendingIntent for reloading the
                            // saved playlist let the service rebuild the playlist if it starts
                            // playback on its own.
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460562_PlaylistManager.getKeyPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio460562_PlaylistManager.createLoadIntent(this, "Audio460562_playlist.json");
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingResult = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingResult != null)
                            {
                                // With the cache service bound it is called directly; otherwise an
                                // explicit DOWNLOAD intent with auto-play carries the same
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingResult);
                                }
                                else
                                {
                                    Intent intent3 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                    intent3.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingResult);
                                    startService(intent3);
                                }

                                buildEventName();
                                String provider = "" + Audio460562.this.getString(R.string.Audio460562_activity_title);
                                break;
                            }

                            // Reached only when getService returned null; the successful path
                            // breaks out above.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                // Queues a download without playback; live streams and undownloadable items are
                // ignored.
                case 12: // cache
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            Intent intent;

                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached copy, through the bound service or through an explicit DELETE
                // intent.
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            Intent intent;

                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                case 13: // uncache
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;
                }

                // Both the play and play-stream choices start the track at this position.
                case 14: // play
                case 15: // play stream
                {
                    playTrack(index);
                    buildEventName();
                    String provider = "" + Audio460562.this.getString(R.string.Audio460562_activity_title);
                    break;
                }

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                case 16: // pause
                {
                    if (audioService != null && playlist != null)
                    {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio460562.this, audioService.getClass()));
                        }
                    }

                    break;
                }

                case 17: // stop
                {
                    if (audioService != null && playlist != null)
                    {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio460562.this, audioService.getClass()));
                        }
                    }

                    break;
                }

                // Reset seeks to 0 if this row is playing and zeroes the cached size; the list is
                // redrawn only when something changed.
                case 18: // reset
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;

                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to the base class; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio460562.this, audioService.getClass())
                                .putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                                .putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        startService(startIntent);

                        buildEventName();
                        String provider = "" + Audio460562.this.getString(R.string.Audio460562_activity_title);
                    }
                    break;
                }

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, Audio460562.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, Audio460562.this, audioService.getClass()));
                    }
                    break;

                // While this playlist is playing, previous and next go to the service; otherwise
                // they only move the playlist's current index and redraw the list.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio460562.this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getNextAction(), null, Audio460562.this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    public String[] getActivityClasses()
    {
        // Class names come from a resource array handed to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio460562_activity_title);
    }

    @Override
    public void reloadAds()
    {
        super.reloadAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean shouldShowAds()
    {
        // Ads are shown only when the shared gate allows them for the "none" key.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void applyColors(int backgroundColor, int themeColor)
    {
        // -1 keeps the current background; the theme colour is applied in every case.
        if (backgroundColor != -1)
        {
            layoutBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(layoutBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position >= 0)
        {
            playTrack(position);
            buildEventName();
            String provider = "" + Audio460562.this.getString(R.string.Audio460562_activity_title);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the row menu with the row position as each item id; the group ids match those
        // handled in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code equals the pending type, so each granted result maps straight to its
        // RingtoneManager type.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATION_SOUND_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case ALARM_SOUND_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending choices are cleared after any result, granted or not.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the system write-settings screen, a granted permission continues to the storage
        // step with the remembered choice; a refusal discards it.
        if (requestCode == WRITE_SETTINGS_REQUEST_ID)
        {

            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingItemIndex != -1)
                {
                    requestStoragePermission(pendingType, pendingItemIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

/// endregion

/// region Private methods

//----------------------------------------------------------------------------------------------
// Private methods
//----------------------------------------------------------------------------------------------

    private void startRefreshAnimation()
    {
        // With the menu ready the refresh item's action view is expanded at once; otherwise the
        // request is kept until onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            // the menu isn't ready yet, so remember to start once it is
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Also clears a deferred request, so a spinner asked for before the menu existed will not
        // start later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    private void stopBlinking()
    {
        // The label is made visible again because the last blink tick may have hidden it.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void requestPlaylistExpand()
    {
        // Hands the manager a skeleton playlist carrying name, source, modes and owner through its
        // static holder, plus the four resource array ids, and asks it to expand and then save;
        // the reply is PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460562_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio460562/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist pl = expander.build();

        Audio460562_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460562_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460562_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460562_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460562_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460562_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Called before the view exists only in edge cases; it then does nothing.
        if (playlistView == null)
        {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps its scroll state.
        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio460562);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveScrollPosition each time the playlist is replaced.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Same auto-play rule as on service connection: play only when the service is stopped,
            // or paused on another playlist, and consume the request either way.
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }

                needsAutoPlay = false;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The playlist index is moved even when playback cannot start, so the list still
            // highlights the chosen row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        // Playback starts only if the adapter has an item at this index and the service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next title update looks up the label again.
            trackTitleView = null;

            // If the connection has dropped, the play intent is also used to bind again, and the
            // UI is redrawn by the connection callback instead.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service, first carrying over the service's current track
        // when the service holds an older version of the same playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist does not match the shown one but is the same
                // playlist as the new one, its current track is found in the new instance; a
                // different playlist returns early and the service keeps it.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist, first by
                    // identity, then by URI, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Example: if the current item moved from index 3 to 5 in the new playlist,
                    // index becomes 5; an index that is not valid leaves the new playlist's own
                    // index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes on the service's player state so the rows show it
                // immediately.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when it cannot use
        // the stored file, given the max age passed here.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.LOAD", null, Audio460562.this, Audio460562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460562_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void fillStreamInfo(AudioItem item, TrackMetadata metadata)
    {
        String info;

        // With real metadata, the title gains the stream's song title after a blank line, and the
        // stream row lists status, listeners, peak, maximum and bitrate on separate lines.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            // Without metadata, only the item title and description remain; the stream row is
            // blanked.
            trackInfoTitle = item.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showStreamInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared at once so a second request can start while the posted dialog change is pending.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            // Posted because the listener may run off the main thread, and dialogs must be changed
            // on it.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio460562.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio460562.this.showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    private void setItemAsSound(int itemIndex, int type)
    {
        // The ringtone service needs external storage, so nothing is sent without it.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null)
        {
            // Out-of-range positions give null and end in the could-not-get-item toast.
            AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

            if (selectedItem != null)
            {
                // Live streams cannot become a sound.
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        currentTrackText = text;

        // Looked up lazily because the view is cleared in onStop and after playTrack.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every refresh; without it nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // With no service, or with the service on another playlist, every control is reset to the
        // idle state.
        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            seekBar.setEnabled(true);

            // Position, duration and title are read only from a prepared service; otherwise the
            // bar just resets to 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when the title view is
                // not cached or the title is empty or the placeholder, so an error shown there is
                // kept.
                if (trackTitleView == null || currentTrackText == null || currentTrackText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                String text;

                // -1 means the duration is unknown and shows as 0:00.
                if (total != -1)
                {
                    text = TimeFormatter.format(total);
                }
                else
                {
                    text = "0:00";
                }

                setTotalTimeText(text);

                // Starts the once-a-second updater; it stops itself when playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh; user drags seek only while this playlist
            // is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button appears only when playing and when the service holds this playlist.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            // SEQUENTIAL draws the plain icon in the secondary colour; SHUFFLE tints the current
            // drawable with the primary colour.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            // OFF and ALL_TRACKS use the plain repeat drawable, ONE_TRACK the repeat-one drawable;
            // active modes take the primary colour.
            if (repeatMode == Playlist.RepeatMode.OFF)
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Choosing SHUFFLE reshuffles the shown playlist each time.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the shown
                // one; if the two already have the same order, it is left as it is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored by enum name and read back by loadSavedShuffleMode, which returns it on
                // every later query.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            // The service is told directly so the mode applies to the session already playing.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Saved preferences win; since they default to SEQUENTIAL, the playlist and service
        // fallbacks below run only when no preferences object is available.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as for shuffle: saved preference first (default OFF), then playlist, then
        // service, then OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // A stored name that the enum does not define makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private void savePlaylist()
    {
        // Hands the playlist to the manager through its static holder and asks it to write it to
        // the JSON file.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460562.PlaylistManager.action.SAVE", null, Audio460562.this, Audio460562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460562_playlist.json");
        Audio460562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreScrollPosition()
    {
        // Uses the activity's own preferences, separate from the mode preferences read by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, as with an empty or unlaid list, is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Player state and current track are stored along with the scroll row when a
                    // playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasNewStatus(String badHtml)
    {
        // True for any non-null URI other than the last stream that returned empty metadata.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestStoragePermission(int type, int itemIndex)
    {
        // The choice is remembered so the permission result or a confirmation dialog can complete
        // it later.
        pendingType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for an explanation, a confirmation dialog comes first; OK then
            // requests the permission with the pending type as request code, and cancel or
            // dismissal clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat
                                        .requestPermissions(
                                                Audio460562.this,
                                                new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                        {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        type);
            }
        }
        else
        {
            // With storage already granted the sound is set at once and the pending choice
            // cleared.
            switch (type)
            {
                case RINGTONE_REQUEST_ID:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_REQUEST_ID:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_REQUEST_ID:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        pendingType = type;
        pendingItemIndex = itemIndex;

        // Explains the need, then opens the system write-settings screen for this package;
        // onActivityResult continues the flow when the user returns.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_ID);

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;

                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void applyThemeColors(int themeColor)
    {
        // -1 means no colour was given: the toolbar theme's text colour becomes the primary colour
        // if the theme attribute resolves, otherwise the previous primary colour stays.
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        // The secondary colour defaults to the primary colour and is replaced with the theme's
        // secondary colour when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView icon;

        // Playback buttons and time labels take the primary colour; the shuffle and repeat
        // indicators start in the secondary colour until their update methods recolour them.
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for the fully mounted state; read-only media does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeLabel(int type)
    {
        int resId;
        // Only the three RingtoneManager types used in this activity have labels; any other value
        // throws.
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private String buildListeningText(final AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            // Example: title "Song", album "A", no artist, year "2000" gives "Song (A, 2000)"; a
            // remote item appends a space and its URI.
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else
            {
                // With no title the URI alone is used; with neither, the text stays empty and the
                // result is listening_to formatted with an empty string.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static String buildEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

/// endregion
}

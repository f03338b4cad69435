/*
 * Shows an audio playlist in a RecyclerView with playback controls, driving a bound AudioService
 * for playback and a bound AudioCacheService for downloaded copies. The playlist is either built
 * from resource arrays or loaded and expanded by Audio460791_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver turns into a new playlist handed to the service. The controls
 * send intents to AudioService, and its state, position and title broadcasts come back through
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters, so service references can be null. Row context
 * menus set sounds behind permission checks, share, and show track info fetched in the background.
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the player buttons. It also serves as the adapter's
 * item-click and context-menu listener, so a tap on a row reaches onItemClick and a long press
 * reaches onCreateItemContextMenu with the row position.
 */
public class Audio460791 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * These three codes have several roles. They are stored in pendingType, passed to
     * ActivityCompat.requestPermissions as the request code, and matched again in
     * onRequestPermissionsResult and setSoundWithPermission, so each value must stay distinct from
     * the other request codes.
     */
    protected static final int SET_RINGTONE_REQUEST = 1;
    protected static final int SET_NOTIFICATION_REQUEST = 2;
    protected static final int SET_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission. onActivityResult matches it to retry the pending sound
     * assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * A value of -1 means the theme has not been resolved yet. onCreate fills it from
     * AppTheme.getThemeId, and the share actions pass it to AppTheme.getAppName for the fallback
     * text.
     */
    int themeIndex = -1;

    /**
     * True while track-info dialog 2 is meant to be visible. The dialog's OK and cancel listeners
     * clear it, onSaveInstanceState saves it, and onCreate uses it to choose a zero maximum age
     * when it asks for a playlist load.
     */
    boolean showingTrackInfo;

    private static boolean firstRun = true;

    /**
     * A static gate shared by every instance of this activity, so its state outlives recreation.
     * shouldShowAds asks it whether ads are allowed.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * The sound type (one of the SET_* codes) and playlist index waiting on a permission answer. A
     * value of -1 means nothing is pending. They are set before any dialog or permission request
     * and reset to -1 on every denial, cancel or completion.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that refresh progress was asked for before the options menu existed.
     * onCreateOptionsMenu then starts it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for playlists that
     * Audio460791_PlaylistManager expands.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background of the music_controls bar. It is set only when applyColors receives a value other
     * than -1.
     */
    private int controlsBackgroundColor;
    /**
     * These two fields carry auto-play requests until both a playlist and the service are
     * available. autoPlayTrack comes from the starting intent and -1 means none. Whichever of
     * onServiceConnected or setupList finds both present consumes the request and resets it.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * The playlist shown by the adapter. It can be replaced by PlaylistManagerReceiver, or swapped
     * for the service's own instance in onServiceConnected so that both share one current index.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Taken from the binder on connection and set to null in onDestroy. Nearly every path checks
     * it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text given to setTrackTitle. Several places compare it with the no_track
     * string to decide whether a new title may overwrite it.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the track list comes from Audio460791_PlaylistManager rather than being built
     * directly. It controls loading in onCreate, saving in onStop and the status checks in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Holds the refresh menu item so its action view can be expanded or collapsed. It is null
     * before the menu exists or when refresh has been removed.
     */
    private MenuItem refreshMenuItem;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so quick successive mode changes replace the visible
     * message instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Control tint colours. applyThemeColors overwrites both before the mode icons are drawn.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is called, so onStart does not bind a second time
     * while the connection is pending. onStop unbinds and clears both flags, connected or not.
     */
    private boolean serviceBound = false;
    /**
     * The fields below switch the matching context-menu entries and their handlers on or off.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility to apply on the next blink tick. The blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Task callbacks use it
     * to touch dialogs and fields outside the current call.
     */
    private final Handler handler = new Handler();

    /**
     * The running track-info fetch. It is cleared when results arrive and cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so that onCreate can tell
     * a fetch was under way when the activity was recreated.
     */
    AudioItem pendingInfoItem;
    /**
     * These cached texts fill dialog 2 in onPrepareDialog and are saved and restored with the
     * instance state. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState and
     * reapplied after the description is set.
     */
    int trackInfoScrollY;

    /**
     * The URI of the last stream whose info lookup returned empty metadata. isNewHtml compares
     * against it so that the same stream is not queried again. It is volatile because a task
     * listener writes it.
     */
    volatile String lastBadHtml;
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Callback for StreamInfoTask. It holds the activity only weakly, so a slow network lookup
     * does not keep a finished activity alive. On empty metadata it also records the stream URI in
     * lastBadHtml.
     */
    private static class StreamInfoListener implements TrackInfoTask.Listener {
        private final WeakReference<Audio460791> activityRef;
        private final AudioItem item;

        StreamInfoListener(Audio460791 activity, AudioItem item) {
            // A null item is rejected at construction because onTrackInfo later reads item.uri and
            // passes the item to showTrackInfo.
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            this.activityRef = new WeakReference<Audio460791>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata result) {
            // This is a reference comparison, so only the object returned by TrackMetadata.empty()
            // counts as a failed lookup.
            if (result == TrackMetadata.empty()) {
                final Exception e = null;
                if (e != null) {
                    e.printStackTrace();
                }
                // The weak reference is empty once the activity has been collected, and the result
                // is then dropped.
                Audio460791 activity = this.activityRef.get();
                if (activity != null) {
                    // Remember the stream whose status page could not be read
                    activity.lastBadHtml = this.item.uri;
                    activity.showTrackInfo(this.item, TrackMetadata.empty());
                }
                return;
            }
            Audio460791 activity = this.activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(this.item, result);
            }
        }
    }

    /**
     * Callback for AssetInfoTask and RemoteInfoTask. It behaves like StreamInfoListener but does
     * not record a failed URI, so file lookups are always retried.
     */
    private static class FileInfoListener implements TrackInfoTask.Listener {
        private final WeakReference<Audio460791> activityRef;
        private final AudioItem item;

        FileInfoListener(Audio460791 activity, AudioItem item) {
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            this.activityRef = new WeakReference<Audio460791>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata result) {
            if (result == TrackMetadata.empty()) {
                final Exception e = null;
                if (e != null) {
                    e.printStackTrace();
                }
                Audio460791 activity = this.activityRef.get();
                if (activity != null) {
                    activity.showTrackInfo(this.item, TrackMetadata.empty());
                }
                return;
            }
            Audio460791 activity = this.activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(this.item, result);
            }
        }
    }

    /**
     * Posted from onPrepareDialog when dialog 3 is prepared without a pending item. The removal of
     * the progress dialog then runs after the prepare call has returned.
     */
    private static class NoItemRunnable implements Runnable {
        private final WeakReference<Audio460791> activityRef;

        NoItemRunnable(Audio460791 activity) {
            this.activityRef = new WeakReference<Audio460791>(activity);
        }

        @Override
        public void run() {
            Audio460791 activity = this.activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Posted when an asset file descriptor cannot be opened. It shows the info dialog with empty
     * metadata, so the user still sees the title and description.
     */
    private static final class AssetFailedRunnable implements Runnable {
        private final WeakReference<Audio460791> activityRef;
        private final AudioItem item;

        AssetFailedRunnable(Audio460791 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio460791>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Audio460791 activity = this.activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(this.item, TrackMetadata.empty());
            }
        }
    }

    /**
     * Brings cache records into line with the files on disk and with the service's playback state,
     * working off the main thread. The activity field must be set before execute; cacheConnection
     * does this. The task returns true when any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460791 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Without a playlist or a bound cache service, nothing is inspected and false is
            // returned.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // When the audio service is bound, this branch also rewrites playing, paused and
                // queued states. The else branch only checks whether downloaded files still exist.
                if (activity.audioService != null) {
                    // When another playlist is playing, activeItem is AudioItem.empty() instead of
                    // the service's item, so this list's rows are matched against that placeholder
                    // rather than a track from another list.
                    boolean currentPlaylistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = currentPlaylistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    modified = false;
                    // The loop stops at the first cancellation check after onStop cancels the
                    // task, leaving later rows untouched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(activeItem);
                            if (activity.cacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A record marked downloaded is kept only if caching is enabled,
                                // it has a non-empty file name, and that file exists. For example,
                                // a record with fileName "" fails the test and is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        downloaded = true;
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        modified = true;
                                    }
                                } else {
                                    // A DOWNLOADED state with a false flag is settled from the
                                    // disk. If the file exists the flag is set; if it is missing
                                    // the state falls back to NONE. Either way the row counts as
                                    // modified.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = false;
                                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            downloaded = true;
                                        }
                                        if (downloaded) {
                                            activity.cacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                // When auto-download is on, queued items are handed to the
                                // download queue again, but never live streams or items that are
                                // not downloadable. PLAYING or STREAMING records for any row that
                                // is not the service's current track are reset to STOPPED, which
                                // clears stale indicators.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(currentPlaylistIsActive && isCurrentItem)) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state the row keeps its record and the loop moves on.
                            if (currentPlaylistIsActive && isCurrentItem) {
                                AudioCacheService cs;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    cs = activity.cacheService;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cs = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cs.setItemStatus(path, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // The same file checks as above run without playback states. Here modified is
                    // only set when an update was actually issued.
                    int count = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (activity.cacheService.hasCacheItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.downloaded) {
                                boolean downloaded = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    downloaded = true;
                                }
                                if (!downloaded) {
                                    activity.cacheService.setItemDownloaded(path, false);
                                } else {
                                    // A downloaded record whose file is present needs no change,
                                    // so the loop continues before modified is set.
                                    continue;
                                }
                            } else {
                                // Records that are neither flagged downloaded nor in state
                                // DOWNLOADED are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean downloaded = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    downloaded = true;
                                }
                                if (downloaded) {
                                    activity.cacheService.setItemDownloaded(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // The list is redrawn only for a run that was not cancelled and that changed
            // something. recyclerView is checked because the view may be gone by then.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each broadcast is ignored unless this activity's playlist is the one loaded in the
         * service, so playback started from another playlist does not drive these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio460791.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold one of the PlaybackState constant names. Enum.valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // While preparing, the title comes from the service, the pause button is
                    // shown, blinking stops and the position goes back to zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (Audio460791.this.audioService != null) {
                            Audio460791.this.setTrackTitle(Audio460791.this.audioService.getNowPlayingText());
                        }
                        Audio460791.this.updatePlayPauseButtons(true);
                        Audio460791.this.stopBlink();
                        if (Audio460791.this.seekBar != null) {
                            Audio460791.this.seekBar.setProgress(0);
                        }
                        Audio460791.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been set to null by onStop, so it is looked up again
                        // before being reset.
                        if (Audio460791.this.seekBar == null) {
                            Audio460791.this.seekBar = (SeekBar) Audio460791.this.findViewById(R.id.seekbar);
                        }
                        if (Audio460791.this.seekBar != null) {
                            Audio460791.this.seekBar.setProgress(0);
                        }
                        Audio460791.this.setCurrentTime("0:00");
                        Audio460791.this.updatePlayPauseButtons(false);
                        Audio460791.this.stopBlink();
                        // A title that is not already no_track (a song name or an error) is
                        // blanked when playback stops.
                        if (Audio460791.this.statusText != null && !Audio460791.this.statusText.equals(Audio460791.this.getString(R.string.no_track))) {
                            Audio460791.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reloads the duration, position and title from the service
                        // and schedules progressUpdater while playing.
                        Audio460791.this.updateControls();
                        Audio460791.this.updatePlayPauseButtons(true);
                        Audio460791.this.stopBlink();
                        break;
                    case Paused:
                        Audio460791.this.updatePlayPauseButtons(false);
                        // While paused, the elapsed-time view blinks until another state or
                        // stopBlink ends it.
                        Audio460791.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // on the current track. This call assumes recyclerView was set in onCreate.
                RecyclerView.Adapter adapter = Audio460791.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio460791.this.seekBar != null) {
                    // The position is in the same unit as the seekbar maximum, which
                    // updateControls takes from getDuration. TimeFormatter turns it into the m:ss
                    // text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    Audio460791.this.seekBar.setProgress(seekPosition);
                    Audio460791.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty title is blanked when the service
                // is stopped and the current status is something other than no_track. For example,
                // stopped with status "Song A" and npText "Song B" gives "".
                if (npText == null || npText.length() == 0) {
                    npText = Audio460791.this.getString(R.string.no_track);
                } else if (!(Audio460791.this.audioService == null || Audio460791.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio460791.this.statusText == null || Audio460791.this.statusText.equals(Audio460791.this.getString(R.string.no_track)))) {
                    npText = "";
                }
                Audio460791.this.setTrackTitle(npText);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio460791.this.setTrackTitle(error);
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
     * Applies the results that Audio460791_PlaylistManager broadcasts after loading, expanding,
     * saving or failing, replacing the shown playlist where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            // The service's playlist is replaced only when a service is bound and either holds no
            // playlist or holds this same playlist. Because a null service also sets updateService
            // to false, the later audioService.setPlaylist call cannot run on null.
            if (loaded) {
                if (Audio460791.this.audioService == null
                        || Audio460791.this.audioService.getPlaylist() != null && !Audio460791.this.audioService.getPlaylist().isSamePlaylist(Audio460791.this.playlist)) {
                    updateService = false;
                }
                // The current modes are read before the swap and applied to the loaded list, so
                // the user's stored shuffle and repeat settings override whatever the saved file
                // held.
                Playlist.RepeatMode repeatMode = Audio460791.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460791.this.getShuffleMode();
                Playlist newList = Audio460791_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio460791.this.playlist = newList;
                    Audio460791.this.playlist.repeatMode = repeatMode;
                    Audio460791.this.playlist.shuffleMode = shuffleMode;
                    // Syncing with the service before setupList lets the new list show the
                    // service's current track and player state.
                    Audio460791.this.syncWithServicePlaylist(Audio460791.this.playlist);
                    Audio460791.this.setupList();
                    Audio460791.this.updateModeIcons();
                    // After a load, the list is saved again through the manager.
                    Audio460791.this.requestPlaylistSave();
                    if (updateService) {
                        Audio460791.this.audioService.setPlaylist(Audio460791.this.playlist);
                        Audio460791.this.audioService.startPosition = 0;
                    }
                    Audio460791.this.updateControls();
                    if (Audio460791.this.audioService != null && Audio460791.this.isCurrentPlaylistActive()
                            && Audio460791.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio460791.this.startBlink();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays. That
            // answer comes back as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio460791.this.expandPlaylist();
                return;
            }
            // This mirrors the loaded case but skips the save, because expandPlaylist already asks
            // the manager to save after expanding. It also skips updateControls and the blink, and
            // always hides the refresh progress, even when no playlist came back.
            if ("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio460791.this.audioService == null
                        || Audio460791.this.audioService.getPlaylist() != null && !Audio460791.this.audioService.getPlaylist().isSamePlaylist(Audio460791.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio460791.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460791.this.getShuffleMode();
                Playlist newList = Audio460791_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio460791.this.playlist = newList;
                    Audio460791.this.playlist.repeatMode = repeatMode;
                    Audio460791.this.playlist.shuffleMode = shuffleMode;
                    Audio460791.this.syncWithServicePlaylist(Audio460791.this.playlist);
                    Audio460791.this.setupList();
                    Audio460791.this.updateModeIcons();
                    if (updateService) {
                        Audio460791.this.audioService.setPlaylist(Audio460791.this.playlist);
                        Audio460791.this.audioService.startPosition = 0;
                    }
                }
                Audio460791.this.hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio460791.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder carries a weak reference to the service, so audioService can be null when the
        // service object is already gone. The calls below check for that case.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio460791.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio460791.this.serviceBound = true;
            Audio460791.this.updateControls();
            if (Audio460791.this.audioService != null && Audio460791.this.isCurrentPlaylistActive() && Audio460791.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio460791.this.startBlink();
            }
            if (Audio460791.this.playlist != null && Audio460791.this.audioService != null) {
                Playlist activeList = Audio460791.this.audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the activity
                // adopts the service's instance so both share one current index and state. If it
                // holds nothing or an empty list, it is given this playlist with auto-play off.
                if (activeList != null && activeList.size() != 0) {
                    if (Audio460791.this.playlist.isSamePlaylist(activeList)) {
                        Audio460791.this.playlist = activeList;
                        Audio460791.this.audioService.startPosition = 0;
                        Audio460791.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio460791.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    Audio460791.this.audioService.setPlaylist(Audio460791.this.playlist);
                    Audio460791.this.audioService.startPosition = 0;
                    Audio460791.this.audioService.setAutoPlay(false);
                }
                // A requested auto-play track starts only if the service is stopped, or is paused
                // on a different playlist. Otherwise the request is dropped, so ongoing playback
                // is never interrupted. Both auto-play fields are reset either way.
                if (Audio460791.this.autoPlayTrack >= 0) {
                    if (Audio460791.this.audioService.isStopped() || (Audio460791.this.audioService.isPaused() && !Audio460791.this.playlist.isSamePlaylist(Audio460791.this.audioService.getPlaylist()))) {
                        Audio460791.this.playTrack(Audio460791.this.autoPlayTrack);
                    }
                    Audio460791.this.autoPlayTrack = -1;
                    Audio460791.this.pendingAutoPlay = false;
                } else if (Audio460791.this.pendingAutoPlay) {
                    Audio460791.this.playTrack(0);
                    Audio460791.this.pendingAutoPlay = false;
                }
            }
            Audio460791.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio460791.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio460791.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio460791.this.cacheServiceBound = true;
            Audio460791.this.cacheService.switchCache("audio_cache.dat");
            Audio460791.this.cacheService.mergeAndDelete("Audio460791_cache.dat");
            // Each connection starts a fresh sync task. onStop cancels it and drops the reference.
            Audio460791.this.cacheSyncTask = new CacheSyncTask();
            Audio460791.this.cacheSyncTask.activity = Audio460791.this;
            Audio460791.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnecting also sets playlistLoader to null.
            Audio460791.this.cacheServiceBound = false;
            Audio460791.this.playlistLoader = null;
        }
    };

    /**
     * Every tick applies blinkVisible to the elapsed-time view and then flips it, so the view
     * alternates between visible and invisible while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460791.this.currentTimeView != null) {
                Audio460791.this.currentTimeView.setVisibility(Audio460791.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio460791.this.blinkVisible = !Audio460791.this.blinkVisible;
            }
        }
    });

    @Override
    protected final void applyColors(int colorPrimaryActiveItemTextColor, int colorControlNormal) {
        if (colorPrimaryActiveItemTextColor != -1) {
            controlsBackgroundColor = colorPrimaryActiveItemTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(colorControlNormal);
    }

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
            // The ringtone entry is offered only on devices with a telephony type.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio460791_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460791_activity_title);
    }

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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Now we can write settings. Try to do desired operation.
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                // Setting is still not available
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent audioIntent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) {
                    break;
                }
                // This playlist is handed to the service first, so the TRACK_INDEX extra refers to
                // it. The index is the list's current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // The action and class come from the bound service itself, so the intent reaches
                // the same service that was bound.
                audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getEventName();
                getString(R.string.Audio460791_activity_title);
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent4);
                }
                break;
            case R.id.prev:
                // When this list is playing, the service moves to the previous track. Otherwise
                // only the local current index moves and the rows are redrawn, and nothing starts
                // playing.
                if (isCurrentPlaylistActive()) {
                    Intent intent5 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent5);
                    return;
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            case R.id.next:
                // Same split as previous: the service advances the active list, while an inactive
                // list only moves its current index with reason MANUAL.
                if (isCurrentPlaylistActive()) {
                    Intent intent6 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent6);
                    return;
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    break;
                }
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores
                // the choice and shows a toast.
                Playlist.ShuffleMode mode1 = getShuffleMode();
                if (mode1 == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each step in a toast.
                Playlist.RepeatMode mode2 = getRepeatMode();
                switch (mode2) {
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
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        Intent audioIntent;
        boolean stopPlayback;
        // Groups 1 to 3 set the row as ringtone, notification or alarm sound. 4 shares, 6 shows
        // info, 11 to 13 download, queue or cancel a cached copy, 14 and 15 play, 16 and 17 pause
        // or stop, 18 resets, and 19 deletes the cached copy.
        switch (item.getGroupId()) {
            case 1:
                if (!this.ringtoneEnabled) {
                    break;
                }
                // From Android M, changing system sounds needs Settings.System.canWrite. Without
                // it, an explanation dialog leads to the write-settings screen and the request
                // resumes in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        // Permission is already granted:
                        setSoundWithPermission(SET_RINGTONE_REQUEST, pos);
                    } else {
                        // Requesting permission:
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, pos);
                    }
                } else {
                    // On older platforms, assume the permission is granted
                    setSoundWithPermission(SET_RINGTONE_REQUEST, pos);
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        // Permission is already granted:
                        setSoundWithPermission(SET_NOTIFICATION_REQUEST, pos);
                    } else {
                        // Requesting permission:
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, pos);
                    }
                } else {
                    // On older platforms, assume the permission is granted
                    setSoundWithPermission(SET_NOTIFICATION_REQUEST, pos);
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        // Permission is already granted:
                        setSoundWithPermission(SET_ALARM_REQUEST, pos);
                    } else {
                        // Requesting permission:
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, pos);
                    }
                } else {
                    // On older platforms, assume the permission is granted
                    setSoundWithPermission(SET_ALARM_REQUEST, pos);
                }
                break;
            case 4: {
                // The shared text comes from getNowPlayingText for the chosen row, and an empty
                // result falls back to the app name in the listening_to string.
                if (!shareEnabled) {
                    break;
                }
                String linkText = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem != null) {
                        linkText = getNowPlayingText(audioItem);
                        if (linkText.length() == 0) {
                            linkText = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeIndex));
                        }
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", linkText);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 6: {
                // Dialog 3 is only the progress dialog. Its onPrepareDialog reads pendingInfoItem
                // and starts the matching info task.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(pos);
                    if (item2 != null) {
                        this.pendingInfoItem = item2;
                        showDialog(3);
                        break;
                    }
                }
                break;
            }
            case 11: {
                // Download-then-play: the service gets a PendingIntent to play this row, carrying
                // the playlist id, the manager's action prefix, the title, and a nested
                // PendingIntent that reloads the saved playlist file, so the list can be restored
                // and the row played once the download ends. Live streams and items that cannot be
                // downloaded are skipped.
                if (this.playlist == null) {
                    break;
                }
                AudioItem trackItem = this.playlist.getItem(pos);
                if (trackItem == null) {
                    break;
                }
                if (!trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    break;
                }
                // PendingIntent matching ignores extras, so each PendingIntent gets a new request
                // code from IdGenerator. Otherwise intents with different tracks could be merged.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String trackTitle = trackItem.title;
                Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460791_PlaylistManager.getActionPrefix());
                if (!(trackTitle == null || trackTitle.isEmpty())) {
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Audio460791_PlaylistManager.createLoadIntent(this, "Audio460791_playlist.json");
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlayIntent != null) {
                    // The bound cache service is used when available. Otherwise a DOWNLOAD intent
                    // to AudioCacheService carries the URI, the auto-play flag and the play
                    // intent.
                    if (this.cacheService != null) {
                        this.cacheService.download(trackItem.uri, false, true, pendingPlayIntent);
                    } else {
                        // If cache service isn't available, request the download directly
                        Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(serviceIntent);
                    }
                    getEventName();
                    getString(R.string.Audio460791_activity_title);
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            case 12: {
                // Queues a background download without auto-play. It uses the bound service when
                // present and falls back to a DOWNLOAD intent otherwise.
                if (this.playlist == null) {
                    break;
                }
                AudioItem cacheItem = this.playlist.getItem(pos);
                if (cacheItem == null) {
                    break;
                }
                if (!cacheItem.isDownloadable() || cacheItem.type.isLiveStream()) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.queueDownload(cacheItem.uri);
                    break;
                }
                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem.uri);
                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                startService(cacheIntent);
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service, since there is no intent fallback
                // here.
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem cacheItem2 = this.playlist.getItem(pos);
                    if (cacheItem2 != null) {
                        this.cacheService.cancelDownload(cacheItem2.uri);
                        break;
                    }
                }
                break;
            }
            case 14:
            // Both groups play the chosen row through playTrack.
            case 15:
                playTrack(pos);
                getEventName();
                getString(R.string.Audio460791_activity_title);
                break;
            case 16:
                // Pause is sent only when the chosen row is the current track of the playlist
                // loaded in the service. For any other row the item does nothing.
                stopPlayback = false;
                if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos))) {
                    stopPlayback = true;
                }
                if (stopPlayback) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(audioIntent);
                    break;
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the active list's current row can be
                // stopped, and auto-play is turned off first.
                stopPlayback = false;
                if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(pos))) {
                    stopPlayback = true;
                }
                if (stopPlayback) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(audioIntent);
                    break;
                }
                break;
            case 18:
                // Reset: for the active current row the service seeks to zero. For any row, the
                // cached size becomes 0 when the cache service is bound. The list is redrawn only
                // if one of these happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean needsRefresh = false;
                    boolean currentPlaylistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean currentTrackIsSelected = this.playlist.isCurrentIndex(pos);
                    if (currentPlaylistIsActive && currentTrackIsSelected) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(pos), 0);
                        }
                        needsRefresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(pos), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                // Deletes the cached copy of the row. It uses the bound service if present and
                // otherwise a DELETE intent to AudioCacheService.
                if (this.playlist == null) {
                    break;
                }
                AudioItem cacheItem3 = this.playlist.getItem(pos);
                if (cacheItem3 == null) {
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(cacheItem3.uri);
                    break;
                }
                Intent cacheIntent2 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent2.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem3.uri);
                startService(cacheIntent2);
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the event as consumed, including those that stopped
        // early because an option was disabled or data was missing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460791_activity_title);

        // The stub is replaced by the music_controls layout. If inflation returns nothing, the
        // stub is hidden.
        ViewStub music_control_stub = (ViewStub) findViewById(R.id.music_controls);
        if (music_control_stub != null) {
            music_control_stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id set in their own layout.
            music_control_stub.setInflatedId(View.NO_ID);
            View inflatedPlayer = music_control_stub.inflate();
            if (inflatedPlayer == null) {
                music_control_stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need the click listener.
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

        // The rest of the activity expects recyclerView to be set here. setHasFixedSize tells it
        // that content changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }

        // Track info is treated as being restored if the dialog was showing or if a fetch was in
        // progress when the state was saved.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto-play a track requested by another activity
        Intent startingIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not play the track
        // again.
        if (startingIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file; the
        // maximum age is 0 while track info is being restored and 86,400,000 ms (24 hours)
        // otherwise. A playlist that is not expandable is built at once from the resource arrays
        // with the current modes.
        if (!Audio460791_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460791_track_types, R.array.Audio460791_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                requestPlaylistLoad(!(!this.showingTrackInfo && !restoringTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460791/playlist_211";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio460791_track_files, R.array.Audio460791_track_titles, R.array.Audio460791_track_descriptions, R.array.Audio460791_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                setupList();
            }
        } else {
            // While the manager is still loading or expanding, its result will arrive as a
            // broadcast. A fresh start only works out the refresh flags, and refresh progress is
            // shown during an expansion.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio460791_track_types, R.array.Audio460791_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio460791_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Set initial volume control for stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad units
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is taken from the default display, which may be absent.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // With -1, the tint comes from the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio460791.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio460791.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog so
                    // it is rebuilt next time. With no task running, the cancel does nothing more.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio460791.this.infoTask != null) {
                            Audio460791.this.infoTask.cancel(true);
                            Audio460791.this.infoTask = null;
                            Audio460791.this.pendingInfoItem = null;
                            Audio460791.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent serviceIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from resources.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460791_activity_title);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.share:
                // A prepared service gives "listening to" plus its now-playing text, and remote
                // items append the URI. Otherwise the text describes the playlist's current item.
                // For example, a remote item titled X gives the listening_to text followed by a
                // space and its URI.
                String linkText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String metaTitle = this.audioService.getNowPlayingText();
                    if (metaTitle != null && metaTitle.length() > 0 && !metaTitle.equals(getString(R.string.no_track))) {
                        linkText = getString(R.string.listening_to, metaTitle);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (linkText.length() > 0) {
                            linkText = linkText + " ";
                        }
                        linkText = linkText + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    linkText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (linkText.length() == 0) {
                    linkText = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", linkText);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items apply the mode but leave handled false, so the base class is also
                // called. Repeat items do the same only when there is no playlist.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are stored each time the activity leaves the
        // foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    String titleText = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    text.setText(titleText);
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // Description is the last section, so the method ends here when it is
                        // empty.
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // The scroll is posted so it runs after this call returns and the dialog
                        // is shown. It restores the offset saved before recreation, or zero after
                        // showTrackInfo.
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, Audio460791.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is looked up with StreamInfoTask, unless its URI is the one recorded
            // in lastBadHtml, in which case empty info is shown at once. Assets are read through
            // an AssetFileDescriptor, and every other item goes to RemoteInfoTask.
            AudioItem item = this.pendingInfoItem;
            boolean stream = false;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    stream = true;
                }
                if (stream) {
                    if (isNewHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        StreamInfoListener listener = new StreamInfoListener(this, item);
                        StreamInfoTask streamLoader = new StreamInfoTask(listener);
                        this.infoTask = streamLoader;
                        streamLoader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingInfoItem = item;
                FileInfoListener listener2 = new FileInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetLoader = new AssetInfoTask(listener2);
                    this.infoTask = assetLoader;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "Audio460791/playlist_211" and URI "a.mp3" open
                        // "Audio460791/playlist_211/a.mp3". An empty folder leaves the URI as it
                        // is.
                        String assetFolder = this.playlist != null ? this.playlist.folder : "Audio460791/playlist_211";
                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            path = assetFolder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetLoader.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the fetch state is cleared and the info
                        // dialog is shown with empty metadata through the handler.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteLoader = new RemoteInfoTask(listener2);
                this.infoTask = remoteLoader;
                remoteLoader.execute(new String[]{item.uri});
            } else if (this.handler != null) {
                // With nothing to look up, the progress dialog is removed through the handler.
                this.handler.post(new NoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem refreshItem = menu.findItem(R.id.shuffle_mode);
        if (refreshItem != null) {
            SubMenu refreshMenu = refreshItem.getSubMenu();
            if (refreshMenu != null) {
                MenuItem item = refreshMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat
        refreshItem = menu.findItem(R.id.repeat_mode);
        if (refreshItem != null) {
            SubMenu refreshMenu = refreshItem.getSubMenu();
            if (refreshMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = refreshMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent musicIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            musicIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(musicIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio460791_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expanding the refresh action view stands for progress. Without a menu item yet, the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean start;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            start = false;
        } else {
            start = true;
        }

        this.startProgressWhenReady = start;
    }

    /**
     * Collapses the refresh action view if present and cancels any deferred start.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The adapter is created once and then only given the new playlist, after which the saved
     * scroll position is restored. With both a playlist and the service present, a pending
     * auto-play is played under the same stopped-or-paused-elsewhere rule as onServiceConnected
     * and then cleared.
     */
    private void setupList() {

        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460791));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingFromThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingFromThisList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean playingFromThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingFromThisList)) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws if the stored text names no
     * RepeatMode. Null comes back only when no preferences object is available.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The stored preference always wins. The playlist, the service and finally OFF are used only
     * when readRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Writes the first fully visible row, the list's player state and its current index with
     * commit, which writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, and 0 is saved instead. The list's player
            // state and current index are stored alongside.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateControls() {
        // The seekbar is looked up on every call because onStop clears the field. An active list
        // with a bound service gets live values; otherwise every control returns to its idle
        // state.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is applied only when there is no title view yet, no
                    // status, or the status is no_track, so an error message stays visible.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int played = this.audioService.getCurrentPosition();
                    String playedText;
                    // The service reports -1 for an unknown position or duration, and that shows
                    // as 0:00.
                    if (played != -1) {
                        this.seekBar.setProgress(played);
                        playedText = TimeFormatter.format(played);
                    } else {
                        this.seekBar.setProgress(0);
                        playedText = "0:00";
                    }
                    setCurrentTime(playedText);
                    int total = this.audioService.getDuration();
                    String totalText;
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    if (this.audioService.isPlaying()) {
                        // progressUpdater starts only while playing and then schedules itself
                        // again.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this class. Seeking
                        // reaches the service only while this list is active, but the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while playing from this
        // activity's list, and play shows in every other case.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True only when the service is bound and holds this same playlist. Most playback updates
        // depend on this check.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping also leaves the time view visible, whatever blink phase it was in.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Makes the given playlist the service's playlist, keeping the current track when both lists match
    private void syncWithServicePlaylist(Playlist target) {
        // When the service already holds the same playlist in a different form, the target's
        // current index is set to the service's current track, found by index, then by item, then
        // by URI. A different playlist returns without any change. The target always takes the
        // service's player state before it becomes the service's playlist.
        if (this.audioService != null && target != null) {
            Playlist activeList = this.audioService.getPlaylist();
            if (activeList != null) {
                Playlist.prepare();
                if (!activeList.matches(this.playlist)) {
                    if (!activeList.isSamePlaylist(target)) {
                        return;
                    }
                    int position = activeList.getCurrentIndex();
                    // The service's own index is kept only if it points at the item the service is
                    // actually playing. Otherwise the item is searched for in the target, and -1
                    // leaves the target's index alone.
                    if (position == -1 || !AudioItem.areSame(activeList.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            position = target.indexOf(item);
                            if (position == -1) {
                                position = target.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (target.isValidIndex(position)) {
                        target.setCurrentIndex(position);
                    }
                }
                target.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(target);
            this.audioService.startPosition = 0;
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms while the service is playing. It stops rescheduling once playback
        // stops or onStop has cleared the seekbar.
        @Override
        public void run() {
            if (audioService != null && Audio460791.this.seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    Audio460791.this.seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (Audio460791.this.audioService.isPlaying()) {
                    Audio460791.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private void playTrack(int index) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        boolean audioItemChanged = selectedItem != null;
        if (audioItemChanged && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            // Create and send play intent to AudioService
            String action = this.audioService.getPlayAction();
            Intent audioIntent = new Intent(action, null, this, this.audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // Forces title text view to be re-found if service needs to be bound again
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file if it is younger than the given age.
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.action.LOAD", null, this, Audio460791_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460791_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.action.SAVE", null, this, Audio460791_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460791_playlist.json");
        // The manager reads the list from its static current-playlist slot, so the slot is set
        // before the save intent is sent.
        Audio460791_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // An empty playlist carrying the name, modes and owner is placed in the manager's slot.
        // The manager then fills it from the resource arrays named in the extras, saves it, and
        // answers with PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460791_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460791/playlist_211";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460791_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460791_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460791_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460791_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460791_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460791_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private static boolean isStorageMounted() {
        // Setting a sound needs external storage in the MEDIA_MOUNTED state; read-only or absent
        // storage fails this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isCellularDevice() {
        // A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE turns the ringtone
        // entry and action off.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundLabel(int soundType) {
        // Maps a RingtoneManager type to its label for toasts. Any other type throws
        // IllegalArgumentException.
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    private boolean canWriteSettings() {
        // Below Android M, writing system settings needs no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // On older platforms, assume the permission is granted
            return true;
        }
    }

    private void showAlert(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog reaches the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int type, int index) {
        // The pending request is stored first so onActivityResult can resume it. Declining,
        // cancelling or any other button clears it.
        this.pendingType = type;
        this.pendingIndex = index;
        showAlert(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio460791.this.pendingType = -1;
                        Audio460791.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent setIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app itself.
                        setIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(setIntent, WRITE_SETTINGS_REQUEST);
                        return;
                    default:
                        Audio460791.this.pendingType = -1;
                        Audio460791.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio460791.this.pendingType = -1;
                Audio460791.this.pendingIndex = -1;
            }
        });
    }

    private void setSoundWithPermission(int type, int index) {
        // The request is recorded, then storage permission is checked. If a rationale is needed, a
        // dialog explains before asking; otherwise the permission is requested directly, with the
        // sound type as the request code. Pending state stays set for onRequestPermissionsResult
        // in both cases and is cleared only after an immediate assignment.
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for using the functionality.
                showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio460791.this.pendingType = -1;
                                Audio460791.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460791.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio460791.this.pendingType);
                                return;
                            default:
                                Audio460791.this.pendingType = -1;
                                Audio460791.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio460791.this.pendingType = -1;
                        Audio460791.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // Request permission and the result is received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission has already been granted.
        switch (type) {
            case SET_RINGTONE_REQUEST:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    private void setTrackAsSound(int position, int soundType) {
        // The checks run in order: mounted storage, a playlist, an item at a valid index, not a
        // live stream, and a telephony device for ringtones. Each failure shows its own toast.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist currentList = this.playlist;
        if (currentList != null) {
            AudioItem item = null;
            if (currentList.isValidIndex(position)) {
                item = currentList.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without telephony can't take a ringtone
                if (isCellularDevice() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService receives the item, the playlist folder that locates asset
                    // tracks, and the RingtoneManager type.
                    Intent ringIntent = new Intent(this, SetRingtoneService.class);
                    ringIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    ringIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
                    ringIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTrackTitle(String title) {
        // The status text is updated even when the title view cannot be found, so the later
        // comparisons with no_track still see it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void applyThemeColors(int color) {
        // With -1, the primary tint becomes the toolbar theme's text colour; with no toolbar
        // theme, the previous primaryColor remains. The secondary tint is derived from the primary
        // one when a toolbar theme exists.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is applied to the service, the local list and the icon, stored with commit, and
        // announced only when the toast text is non-empty.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both in the primary tint.
        final ImageView ibRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ibRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The local list is shuffled whenever SHUFFLE is chosen. The service's list is shuffled
        // again only if there is no local list or hasSameOrder reports that its order differs from
        // the local one.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist runningList = null;
        if (this.audioService != null) {
            runningList = this.audioService.getPlaylist();
        }
        if (runningList != null) {
            runningList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !runningList.hasSameOrder(this.playlist) : true)) {
                runningList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the current drawable in the primary tint. Other modes set the
        // shuffle icon in the secondary tint.
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ibShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fall back to the sequential look in any other mode
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    protected void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the shared Toast's text is replaced and it
        // is shown again.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Returns false for a null URI or for the stream recorded in lastBadHtml, and true for any
        // other URI.
        return (html == null || html.equals(this.lastBadHtml)) ? false : true;
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // With real metadata, the title becomes the item title, a blank line and the song title,
        // and a five-line block lists status, current and unique listeners, peak, maximum
        // listeners and bitrate. Artist, album and year are always emptied, so onPrepareDialog
        // hides those sections.
        String shoutcastInfo;
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The fetch fields are cleared at once. The dialog work is posted to the main thread,
        // where progress dialog 3 is removed before dialog 2 opens with the scroll reset to the
        // top.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460791.this.removeDialog(3);
                    Audio460791.this.fillTrackInfo(item, info);
                    Audio460791.this.trackInfoScrollY = 0;
                    Audio460791.this.showingTrackInfo = true;
                    Audio460791.this.showDialog(2);
                    Audio460791.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private static String getEventName() {
        // Builds the event name from the activity type, lowercased, plus an event suffix.
        return "Audio".toLowerCase() + "_event";
    }

    private String getNowPlayingText(AudioItem item) {

        String linkText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                linkText = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    linkText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, linkText);
    }
}

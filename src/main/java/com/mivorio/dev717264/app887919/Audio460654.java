/*
 * Runs an audio player screen: a RecyclerView lists the playlist, AudioService plays it,
 * AudioCacheService downloads tracks, and Audio460654_PlaylistManager loads, rebuilds and saves
 * the playlist. Events from those services come back as local broadcasts, and the inner receivers
 * turn them into UI updates. User actions go out as intents started on the services. The activity
 * often gives its own Playlist instance to the service, or takes the service's instance when both
 * describe the same playlist, and isPlayingThisPlaylist() decides whether service events and
 * controls apply to this screen. Shuffle and repeat modes are kept in shared preferences and
 * applied again to each new playlist. onStart binds both services and registers the receivers, and
 * onStop saves, cancels the cache sync and undoes both.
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
 * Handles its own button clicks and the playlist adapter's row-click and context-menu callbacks.
 * refreshPlaylistView builds the adapter with this activity as both listeners.
 */
public class Audio460654 extends MivorioActivity
    implements View.OnClickListener,
    	PlaylistAdapter.ContextMenuListener,
    	PlaylistAdapter.ItemClickListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances. shouldShowAds asks it whether ads may be shown.
     */
    private static AdGate adHelper = new AdGate();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate reads it from AppTheme. It is used to look up the app name for share text.
     */
    int themeId = -1;
    /**
     * Sound assignment waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, plus the
     * track index, with -1 meaning nothing is pending. Each path that completes or abandons the
     * request sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    private AudioService audioService;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tint for controls and labels. applyThemeColors replaces this default with a selected color
     * or the toolbar theme's text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. It is derived from
     * activeColor as the theme's secondary color.
     */
    private int inactiveColor = 0xdfffffff;
    private int controlsBackground;

    /**
     * serviceBound becomes true only in onServiceConnected. bindPending marks a bind already
     * requested, so onStart does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Cache reconciliation run. It starts when the cache service connects and is cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Gates for the context-menu entries and the share action. All of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Last text passed to setTrackTitle. Comparing it with the no_track string tells an error or
     * status message apart from the idle title. It is saved across recreation.
     */
    private String statusText;

    /**
     * State of the two track-info dialogs (2 shows the info, 3 shows progress while fetching):
     * text for each section, the scroll offset, the item being fetched and the running fetch task.
     * Most of it is saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Volatile, so every thread reads the latest value. isNewBadHtml compares URLs with it.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * playlistExpandable means the playlist comes from the manager service instead of being built
     * in place. needsPlaylistLoad asks refreshPlaylistView or onServiceConnected to play track 0
     * once.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistLoad;

    /**
     * Phase of the blink. Each BlinkTimer tick flips it.
     */
    private boolean timerBlinkState = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private boolean retaining;
    private int lastRotation = -1;
    /**
     * Index from the launch intent's AutoPlayTrack extra, played once both the service and the
     * playlist are available. -1 means none. It is reset after the first attempt whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick shows or hides the current-time label and flips timerBlinkState, so the time
     * blinks while playback is paused. stopTitleBlink ends it and leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timerBlinkState ? View.VISIBLE : View.INVISIBLE);
                timerBlinkState = !timerBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself on the seek bar every 1000 ms
     * only while the service reports playing, so the loop ends by itself after pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int curPos = audioService.getCurrentPosition();
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setTimeCurrent(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes between onStart and onStop. Every event is
     * dropped unless the activity's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //if the current playlist isn't the one that started the audio service,
            //ignore all player state changes
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the STATE extra is null or not a PlaybackState name, so
                // the service must send one of those names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    //The service is preparing a track
                    case Preparing:
                        // Shows the new title and the pause button at once, ends any pause blink
                        // and resets the position to 0:00 before the track starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    // Stopped resets the seek bar and time and shows the play button.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle(""); //clear any error message
                        break;

                    // Playing reloads duration, position and title from the service and restarts
                    // the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused keeps the position and blinks the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                //update the "currently playing" element in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }
            // Position pushes from the service move the seek bar at once, without waiting for the
            // next poll.
            if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int curPos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setTimeCurrent(TimeFormatter.format(curPos));
                }
                return;
            }
            // Empty or missing text falls back to the no_track string. Non-empty text is blanked
            // while the service is stopped and an error message is on screen, so the error stays
            // visible.
            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    //don't show the normal player status if playback is stopped and
                    //there's an error message on the UI
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        nowPlaying = "";
                } else
                    nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action passes this test. Its message replaces the title and so
            // becomes statusText, which later Stopped and now-playing updates treat as an error to
            // clear or keep.
            if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio460654_PlaylistManager. The result playlist is read from the
     * manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service gets the new list only when
                // it has none or holds one equal to the old list, so a service playing another
                // playlist keeps it.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(Audio460654.this.playlist)))
                    updateService = false;

                // Modes are read before the swap, so the saved shuffle and repeat settings
                // override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updated = Audio460654_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track into the new list before anything else
                    // reads it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist(); //save the new current index

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls and restarts the pause blink if the service is paused
                    // on this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if ("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, without the save, because the expand request already asks
            // the manager to save. The refresh animation ends even if no playlist came back.
            if ("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(Audio460654.this.playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updated = Audio460654_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(Audio460654.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches the body. An ERROR_EXPANDING status ends the refresh
            // animation started by expandPlaylist. PlaylistStatus.valueOf throws on a name that is
            // not one of its constants.
            if (!"com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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
     * Brings the cache service's entries in line with the files on disk and with the audio
     * service's playback state, for every playlist item. doInBackground runs on a worker thread.
     * onPostExecute redraws the list on the main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. The worker reads the activity's playlist and both
         * services through it.
         */
        Audio460654 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // True once any cache entry was changed, so the list is redrawn.
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int linkCount = activity.playlist.size();
                    // The loop also ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < linkCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.cacheService.hasCacheItem(uri)) {
                                //Make the cache item's downloaded flag and state match the file on disk
                                CacheItem download = activity.cacheService.getCacheItem(uri);
                                // Example: an entry flagged downloaded whose file is gone, or with
                                // caching disabled, loses the flag. An entry in state DOWNLOADED
                                // without the flag gets the flag if the file exists, or drops to
                                // NONE otherwise.
                                if (download.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(download.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (download.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(download.fileName))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState downloadStatus = download.state;
                                // With auto-download on, entries still QUEUED are queued again,
                                // except live streams and items that cannot be downloaded. Entries
                                // marked PLAYING or STREAMING that are not the service's current
                                // item of this playlist become STOPPED.
                                if (autoDownload && downloadStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false)
                                        activity.cacheService.queueDownload(item.uri);
                                } else if ((downloadStatus == CacheItem.CacheState.PLAYING || downloadStatus == CacheItem.CacheState.STREAMING)
                                        && (playingThisPlaylist == false || isCurrent == false)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            //Reflect the service's playback state on its current item
                            if (playingThisPlaylist && isCurrent) {
                                // Reached for the service's current item in this playlist:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left unchanged in any other state.
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        status = CacheItem.CacheState.STREAMING;
                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    //Without a service only the downloaded flags need checking
                    int linkCount = activity.playlist.size();
                    for (int i = 0; i < linkCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem download = activity.cacheService.getCacheItem(uri);
                                if (download.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(download.fileName))
                                        continue;
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (download.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isCachedFileAvailable(download.fileName))
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The worker returns a boxed boolean. A cancelled task's result does not redraw the
            // list.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to AudioService. It reconciles the activity's playlist with the service's and
     * starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. audioService can still be null after
            // get(), and the code below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();

            // If the service already holds a non-empty list equal to ours, the activity adopts the
            // service's instance, so both share one current index and state. If it holds none or
            // an empty one, ours is handed over. A different non-empty list is left alone.
            if (Audio460654.this.playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio460654.this.playlist.isSamePlaylist(serviceList)) {
                        Audio460654.this.playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(Audio460654.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                //Play the requested track, or the first one if a load asked for it
                if (autoPlayTrack >= 0) {
                    // Auto-play runs only when the service is stopped, or paused on another
                    // playlist, so it never interrupts current playback. autoPlayTrack is consumed
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !Audio460654.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistLoad = false;
                } else if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It starts the reconciliation task once the service is
     * available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to audio_cache.dat and merges the per-activity
            // Audio460654_cache.dat into it, before the sync task reads any entries.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460654_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460654.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Recolors the player bar. normal sets the controls' background and selected sets the tint.
     */
    @Override
    protected final void applyColors(int normal, int selected) {
        // -1 means no background color, so the previous one stays.
        if (normal != -1) {
            this.controlsBackground = normal;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
                playerControls.setBackgroundColor(controlsBackground);
        }

        applyThemeColors(selected);
    }

    private void applyThemeColors(int color) {
        // -1 takes the text color of the toolbar theme when that attribute resolves. Otherwise
        // activeColor keeps its previous value.
        if (color == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeAttr);
                int contrasting = ThemeUtils.getTextColor(themed);
                activeColor = contrasting;
            }
        } else {
            activeColor = color;
        }
        // Indicators start with the active color. They switch to the theme's secondary color,
        // derived from activeColor, when the toolbar theme exists.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeAttr);
            int contrasting = ThemeUtils.getSecondaryColor(themed, activeColor);
            inactiveColor = contrasting;
        }

        // Play, pause, prev, next and both time labels get the active tint. Shuffle and repeat get
        // the inactive tint until updateShuffleIndicator and updateRepeatIndicator recolor them
        // for the current mode.
        ImageView pauseView;
        pauseView = (ImageView) findViewById(R.id.play);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView labelView;
        labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null)
            labelView.setTextColor(activeColor);
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null)
            labelView.setTextColor(activeColor);
        ImageView playerView;
        playerView = (ImageView) findViewById(R.id.prev);
        if (playerView != null)
            playerView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playerView = (ImageView) findViewById(R.id.next);
        if (playerView != null)
            playerView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playerView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playerView != null)
            playerView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        playerView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playerView != null)
            playerView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        labelView = (TextView) findViewById(R.id.time_total);
        if (labelView != null)
            labelView.setTextColor(activeColor);
    }

    /**
     * The group id picks the action and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index gets no menu. A null item still gets the
     * sound and share entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || playlist.isValidIndex(index) == false)
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry is added only when isWifiOnlyDevice() returns true.
        if (ringtoneMenuEnabled && isWifiOnlyDevice())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (contextShareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index. -1 marks an item this class did not build, and it goes
        // to the superclass.
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent;
        AudioItem chosenItem = null;
        switch (menuItem.getGroupId()) {
            // Each sound entry needs write-settings access first. With it, the storage-permission
            // step runs. Without it, a dialog leads to the system settings screen and
            // onActivityResult continues the flow.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            case 4:
                if (contextShareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        chosenItem = playlist.getItem(index);
                        if (chosenItem != null) {
                            // The app-name text is used only if formatNowPlaying produced an empty
                            // string.
                            String body = formatNowPlaying(chosenItem);
                            String title = body;
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Builds a PendingIntent that makes AudioService play this index of this playlist, and
            // hands it to the cache service, which starts playback once the download finishes. The
            // nested load intent lets the service reload the saved playlist file. Live streams and
            // items that cannot be downloaded are skipped.
            case 11: //Cache and play
            {
                if (playlist == null)
                    break;
                AudioItem item = playlist.getItem(index);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                    break;

                // Fresh request codes keep each PendingIntent distinct. With the same code and an
                // equal intent, the system would return the existing PendingIntent with its old
                // extras.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String title = item.title;

                intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                if (playlist != null)
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460654_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                }
                Intent loadIntent = Audio460654_PlaylistManager.createLoadIntent(this, "Audio460654_playlist.json");
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                if (playIntent != null) {
                    //The download starts playback through the play intent once it's ready
                    if (cacheService != null)
                        cacheService.download(item.uri, false, true, playIntent);
                    else {
                        // Without a bound cache service, the same URI and autoplay data go out as
                        // a DOWNLOAD intent.
                        Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }
                    eventKey();
                    getString(R.string.Audio460654_activity_title);
                } else
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }

            // Queues the download without autoplay, either directly or through a DOWNLOAD intent
            // when the cache service is not bound.
            case 12: //Queue cache
                if (playlist != null) {
                    chosenItem = playlist.getItem(index);
                    if (chosenItem != null && chosenItem.isDownloadable() && !chosenItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", chosenItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            cacheService.queueDownload(chosenItem.uri);
                    }
                }
                break;

            // Needs the bound cache service and does nothing otherwise.
            case 13: //Cancel cache
                if (playlist == null || cacheService == null)
                    break;
                chosenItem = playlist.getItem(index);
                if (chosenItem != null)
                    cacheService.cancelDownload(chosenItem.uri);
                break;

            case 14: //Play
            case 15: //Play active
                playTrack(index);
                eventKey();
                getString(R.string.Audio460654_activity_title);
                break;

            // Pause and stop act only on the service's current track of this same playlist. Other
            // rows are ignored.
            case 16: //Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 17: //Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the current track, seeks back to 0 and, if the cache service is bound, resets
            // the cached size of its URI to 0. For any other row, only the size is reset. The list
            // is redrawn only when something changed.
            case 18: //Reset
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: //Clear cache
                if (playlist != null) {
                    chosenItem = playlist.getItem(index);
                    if (chosenItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", chosenItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(chosenItem.uri);
                        }
                    }
                }
                break;

            // Stores the item and opens progress dialog 3, whose onPrepareDialog starts fetching
            // the details.
            case 6: //Track details
                if (playlist != null) {
                    chosenItem = playlist.getItem(index);
                    if (chosenItem != null) {
                        trackInfoItem = chosenItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: //track info
                // Filled only while showingTrackInfo is set and onCreateDialog has inflated
                // trackInfoView. An empty title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView heading = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (heading != null)
                        heading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each section (artist, album, year, stream stats, description) hides its
                    // heading, divider and text when its value is null or empty.
                    View headingFrame = trackInfoView.findViewById(R.id.artist_heading);
                    View frameLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView bodyText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean showText = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (headingFrame != null)
                        headingFrame.setVisibility(showText? View.VISIBLE : View.GONE);
                    if (frameLine != null)
                        frameLine.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (bodyText != null) {
                        if (showText)
                            bodyText.setText(trackInfoArtist);
                        bodyText.setVisibility(showText ? View.VISIBLE : View.GONE);
                    }

                    headingFrame = trackInfoView.findViewById(R.id.album_heading);
                    frameLine = trackInfoView.findViewById(R.id.album_line);
                    bodyText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    showText = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (headingFrame != null)
                        headingFrame.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (frameLine != null)
                        frameLine.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (bodyText != null) {
                        if (showText)
                            bodyText.setText(trackInfoAlbum);
                        bodyText.setVisibility(showText ? View.VISIBLE : View.GONE);
                    }

                    headingFrame = trackInfoView.findViewById(R.id.year_heading);
                    frameLine = trackInfoView.findViewById(R.id.year_line);
                    bodyText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    showText = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (headingFrame != null)
                        headingFrame.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (frameLine != null)
                        frameLine.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (bodyText != null) {
                        if (showText)
                            bodyText.setText(trackInfoYear);
                        bodyText.setVisibility(showText ? View.VISIBLE : View.GONE);
                    }

                    headingFrame = trackInfoView.findViewById(R.id.shoutcast_heading);
                    frameLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    bodyText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    showText = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (headingFrame != null)
                        headingFrame.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (frameLine != null)
                        frameLine.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (bodyText != null) {
                        if (showText)
                            bodyText.setText(trackInfoShoutcast);
                        bodyText.setVisibility(showText ? View.VISIBLE : View.GONE);
                    }

                    headingFrame = trackInfoView.findViewById(R.id.description_heading);
                    frameLine = trackInfoView.findViewById(R.id.description_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showText = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (headingFrame != null)
                        headingFrame.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (frameLine != null)
                        frameLine.setVisibility(showText ? View.VISIBLE : View.GONE);
                    if (bodyText != null) {
                        if (showText)
                            bodyText.setText(trackInfoDescription);
                        bodyText.setVisibility(showText ? View.VISIBLE : View.GONE);
                        // Posted so the saved offset is applied after the dialog content is laid
                        // out.
                        if (showText) {
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable(){
                                    @Override
                                    public final void run(){
                                        scroll.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch. The result arrives through
            // showTrackInfo, which replaces this dialog with dialog 2.
            case 3: //Getting track info
                final AudioItem finalTrack = trackInfoItem;
                // With no item, the dialog is removed in a posted runnable, after the preparation
                // call has returned.
                if (finalTrack == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams use StreamInfoTask, unless isNewBadHtml is false for the URL (null
                // or equal to lastBadHtml). In that case the info appears at once with empty
                // metadata.
                if (finalTrack.type.isLiveStream()) {
                    if (isNewBadHtml(finalTrack.uri) == false) {
                        showTrackInfo(finalTrack, TrackMetadata.empty());
                        break;
                    }
                    trackInfoItem = finalTrack;
                    StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(finalTrack, metadata);
                        }
                    });
                    infoTask = streamTask;
                    streamTask.execute(new String[]{finalTrack.uri});
                } else {
                    trackInfoItem = finalTrack;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(finalTrack, metadata);
                        }
                    };
                    // Bundled assets are opened as an AssetFileDescriptor at folder/uri. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                    // folder uses the bare uri, and with no playlist the folder is
                    // Audio460654/playlist_95.
                    if (finalTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String file = finalTrack.uri;
                            String playlistFolder = playlist != null ? playlist.folder : "Audio460654/playlist_95";
                            String assetPath = playlistFolder != null && "".equals(playlistFolder) == false ? playlistFolder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e1) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog still opens with empty metadata.
                            e1.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(finalTrack, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is fetched by URI through RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{finalTrack.uri});
                    }
                }
                break;
        }
    }

    /**
     * Only the title, stream-stats and description sections get text. Artist, album and year are
     * set to empty, so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String metaText;
        // Compared by reference with TrackMetadata.empty(). For real metadata the title becomes
        // the item title, two line breaks and the song title (when there is one). The stats text
        // lists online state, current and unique listeners, peak and max listeners, and bitrate on
        // separate lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;
            metaText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            metaText = "";
        }
        trackInfoShoutcast = metaText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Used by the fetch listeners and the fallback paths. It clears the fetch state at once, then
     * on the handler's thread replaces progress dialog 3 with info dialog 2, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog, and closing it by OK or cancel clears showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: //track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        })
                        .create();
                break;

            case 3: //getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task, forgets the item and
                // removes the dialog, so the next showDialog(3) creates and prepares a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state, refresh-action flags, expandability and status text under the
     * keys onCreate reads. The scroll offset is read from the live dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored. Any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        eventKey();
        getString(R.string.Audio460654_activity_title);
    }

    /**
     * Makes index the playlist's current track, then hands the playlist to the service and asks it
     * to play that index. The row is looked up through the list adapter. Without that row or a
     * service reference, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null; //force an update to the title

            // When unbound, binds with the same play intent so onServiceConnected refreshes the
            // UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adFrame);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {

        // Ads are shown only when the shared AdGate allows them for the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460654_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int targetId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = modeMenu.findItem(targetId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = modeMenu.findItem(targetId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refreshMenuItem is kept only when the playlist can be refreshed. A refresh animation asked
     * for before the menu existed (showProgress) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgress)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * showProgress records a refresh animation asked for while refreshMenuItem was null.
     * needRefreshAction keeps the refresh entry in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean showProgress;
    private boolean needRefreshAction;

    /**
     * Shows refresh progress by expanding the refresh item's action view.
     */
    private void startRefreshAnimation() {
        //Without the menu item yet, start once the action is ready
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else
            showProgress = true;
    }

    /**
     * Collapses the refresh action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        showProgress = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text is "listening to" plus the service's now-playing text (left out when it
            // is the no_track string) and, for remote items, the URI. Without a prepared service
            // it uses the playlist's current item, and the app name is the last fallback.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && track.equals(getString(R.string.no_track)) == false)
                        title = getString(R.string.listening_to, track);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (title.length() > 0)
                            title += " ";
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    title = formatNowPlaying(playlist.getCurrentItem());
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            // Saves the scroll position first, so the rebuilt list reopens at the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventKey();
                getString(R.string.Audio460654_activity_title);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the player-bar buttons by view id. Play, pause and stop need the service
     * reference, and prev and next change behavior depending on whether the service plays this
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventKey();
                getString(R.string.Audio460654_activity_title);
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
            // Prev and next go through the service when it plays this playlist. Otherwise they
            // only move this playlist's current index and redraw the list, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF. Each change shows a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the write-settings screen. If access is now granted, the pending sound request
     * goes on to the storage-permission step. Otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the player controls, wires the buttons, restores dialog and status state, then gets
     * a playlist in one of three ways: from the manager's saved file (expandable lists), built
     * directly from resource arrays, or left to a load or expand already running. Binding the
     * services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460654_activity_title);

        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // The inflated layout's root keeps the id it already has.
            playerControls.setInflatedId(View.NO_ID);
            if (playerControls.inflate() == null)
                playerControls.setVisibility(View.GONE);
        }
        // These fields may already hold views, so they are looked up only when null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton playerButton;
        playerButton = (ImageButton) findViewById(R.id.prev);
        if (playerButton != null)
            playerButton.setOnClickListener(this);
        playerButton = (ImageButton) findViewById(R.id.next);
        if (playerButton != null)
            playerButton.setOnClickListener(this);
        playerButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playerButton != null)
            playerButton.setOnClickListener(this);
        playerButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playerButton != null)
            playerButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppTheme.getThemeId(this);

        // Becomes true when the info dialog was showing or a fetch was in progress at save time.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts a saved error or status message back on the title.
            if (statusText != null)
                setTrackTitle(statusText);

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            gettingTrackInfo = false;

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistLoad = false;

        //Try to show tracks right away - before the service is started and the updater runs
        if (!Audio460654_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460654_track_types, R.array.Audio460654_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day max age. 0 is passed while the
                // track-info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460654/playlist_95";

                builder = builder.addTracks(this, R.array.Audio460654_track_files, R.array.Audio460654_track_titles,
                        R.array.Audio460654_track_descriptions, R.array.Audio460654_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else { //A load or expand intent is already running
            // The manager is already busy, so only the flags are set here and the playlist is
            // expected from the manager's broadcast. A running expansion shows the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460654_track_types, R.array.Audio460654_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460654_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load Audio460654_playlist.json. The answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.action.LOAD", null,
                this, Audio460654_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460654_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays and save it afterwards. The
     * empty builder set as the manager's current playlist carries name, source, modes and owner.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio460654_PlaylistManager.class);

        //Send the starting playback state
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460654/playlist_95";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460654_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460654_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460654_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460654_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460654_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460654_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves its static current playlist, so that has to be set before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.action.SAVE", null,
                this, Audio460654_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460654_playlist.json");

        Audio460654_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use, and then starts any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460654));
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved in the activity's preferences.
        restoreListPosition();

        // With a service present, a pending AutoPlayTrack index plays if the service is stopped,
        // or paused on another playlist. Otherwise track 0 plays under the same condition, but
        // only when needsPlaylistLoad is set. Both triggers are consumed afterwards.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = Audio460654.this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistLoad)
                    return;
                boolean matches = Audio460654.this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrack(0);
            }
            needsPlaylistLoad = false;
        }
    }

    /**
     * Re-reads the seek bar and brings every player control in line with the service. Nothing
     * happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service text replaces the title unless an error or status message is
                // showing. A null trackTitleView, as playTrack leaves it, forces the update.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)) == true)
                    setTrackTitle(audioService.getNowPlayingText());
                int curPos = audioService.getCurrentPosition();
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setTimeCurrent(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTimeTotal(TimeFormatter.format(duration));
                else
                    setTimeTotal("0:00");

                boolean playing = audioService.isPlaying();
                // Starts the one-second progress loop, which stops by itself when playback ends.
                if (playing)
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // A user drag seeks the service only while it plays this playlist, but the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            // No service, or a service on another playlist: controls are disabled and reset to the
            // idle no_track state, and the list is redrawn to clear any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists are read again when the activity comes back. An EXPANDED status
        // runs the expansion again, and a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460654_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService and AudioCacheService once. onStop releases both bindings together.
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and removed in onStop, so
        // broadcasts are handled only between the two calls.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460654_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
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

    /**
     * Cancels a pending info fetch, stops the blink and drops the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for remote
     * items, and wraps the result in the listening_to string. Example: title "Song", artist "A",
     * year "1999" and a remote URI u give "Song (A, 1999) u". An item without a title uses just
     * its URI.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying;
        nowPlaying = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum)
                            track += ", " + album;
                        if (hasYear)
                            track += ", " + year;
                    } else if (hasAlbum){
                        track += album;
                        if (hasYear)
                            track += ", " + year;
                    } else if (hasYear)
                        track += year;
                    track += ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
                nowPlaying = track;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     * Dismissing with back goes to cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Does nothing until the current-time view has been looked up. Otherwise it stops blinking and
     * leaves the label visible.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    /**
     * The pause button shows only while playing and the service is on this playlist. In every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean myStreamPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (myStreamPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (myStreamPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the pending request. If storage permission is already granted, it assigns the sound
     * at once: type 1 gives code 1, 2 gives 2, 3 gives 4, as getSoundTypeName names them.
     * Otherwise it requests the permission with the type as request code, after a rationale dialog
     * when the platform asks for one. The answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Explain here why the app needs permissions
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460654.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                //Ask for permission with no rationale dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            //Permission has already been granted
            switch (type) {
                case 1:
                    setItemAsSound(index, 1);
                    break;

                case 2:
                    setItemAsSound(index, 2);
                    break;

                case 3:
                    setItemAsSound(index, 4);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system screen for this package's write-settings access with request code 50.
     * Any other button, or cancel, clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestStoragePermission. On grant, the
     * pending track gets the matching sound. The pending state is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current icon in
     * the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this playlist and, in SHUFFLE, shuffles it. The service's list gets the
     * same mode, and in SHUFFLE it is reshuffled only when hasSameOrder reports an order different
     * from ours, or when there is no playlist. The mode is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF uses the inactive tint and the others end with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        int color;
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and saves the mode
     * under REPEAT_MODE before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only with the cache service bound and a non-empty name whose resolved cache path exists
     * on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    //Keeps the service's current track when it receives the new playlist
    private void syncServicePlaylist(Playlist updated) {
        // Does nothing without a service or an updated list.
        if (audioService == null || updated == null)
            return;
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            // When the lists differ but describe the same playlist, the service's current track is
            // carried over. If the service list's current index still holds the service's current
            // item, that index is used as is. Otherwise the item is looked up in the new list by
            // equality, then by URI. Example: the item found at index 5 of the new list makes 5
            // current.
            if (!serviceList.matches(playlist)) {
                // A service list of another playlist is left untouched.
                if (!serviceList.isSamePlaylist(updated))
                    return;
                int offset = serviceList.getCurrentIndex();
                if (offset == -1 || AudioItem.areSame(serviceList.getItem(offset), audioService.getCurrentItem()) == false) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        offset = updated.indexOf(current);
                        if (offset == -1)
                            offset = updated.indexOfUri(current.uri);
                    } else
                        offset = -1;
                }
                if (updated.isValidIndex(offset))
                    updated.setCurrentIndex(offset);
            }
            // The new list takes over the service's current playback state.
            updated.playerState = audioService.getState();
        }
        // Reached when the service has no list, the lists match, or the current track was carried
        // over.
        audioService.setPlaylist(updated);
        audioService.startPosition = 0;
    }

    /**
     * Reuses one Toast, so successive messages update it instead of queueing new ones.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Records the text as statusText before showing it, so callers can later tell an error message
     * from the idle title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones (code 1) that isWifiOnlyDevice() is true. Each failure shows a toast. Then
     * SetRingtoneService receives the item, the playlist folder and the type code.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isWifiOnlyDevice() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps codes 1, 2 and 4 to the ringtone, notification and alarm names. Any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private SharedPreferences getModePreferences() {
        // The shuffle and repeat keys live in this file.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist, the service and OFF are used only when no
     * preferences object is returned, since getSavedRepeatMode otherwise defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Defaults to SEQUENTIAL when no mode was saved, and throws the same way on an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved listIndex, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
            position = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service and the playlist both exist and isSamePlaylist holds. Receivers and
     * controls check it before acting.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no telephony service or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOnlyDevice() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls
 * and a seek bar, and drives playback through a bound AudioService. The playlist is built directly
 * from resource arrays, or it is loaded and expanded by the Audio460807_PlaylistManager service.
 * That service reports back through local broadcasts, and the receivers then adopt the shared
 * current playlist and hand it to the audio service. A second bound service, AudioCacheService,
 * keeps download state; a background task reconciles it with the files on disk and with the
 * current playback state. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the local and the service playlist. onStart binds the services and registers the
 * receivers, and onStop undoes all of it, so the UI follows the service only while the activity is
 * started.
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio460807 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id. The ringtone, notification and alarm values (1, 2, 3) also serve
     * as permission request codes: setSoundWithPermission passes pendingType to
     * requestPermissions, and onRequestPermissionsResult matches cases 1, 2 and 3.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_METADATA = 6;
    /**
     * onCreateItemContextMenu adds items only for the metadata, ringtone, notification, alarm and
     * share groups. The cache, queue, play, pause, stop and reset groups below are handled in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_QUEUE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_POSITION = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Looked up in onCreate with no null check, and dereferenced without one in several places, so
     * the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * replays the animation and then clears the flag. It is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Controls whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    private Playlist playlist;
    /**
     * autoPlayTrack is -1 when nothing should start on its own. It is read from the launch intent
     * only on a fresh start. Both the service connection and refreshPlaylistView consume it once
     * and reset it, so it fires at most one time.
     */
    private boolean playFirstTrack;
    private int autoPlayTrack = -1;

    private PlaylistLoader playlistLoader;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in cacheConnection. The cache-sync task reads it from its background thread.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Track-info dialog state. These fields are saved in onSaveInstanceState and read back in
     * onCreate, so dialog 2 can be rebuilt with the same text and scroll position after
     * recreation.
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
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched for progress dialog 3. A non-null value restored in
     * onCreate marks an unfinished fetch, which stops the playlist load from using the 24-hour
     * cache age.
     */
    AudioItem pendingItem;
    /**
     * URL of a live stream whose info request returned empty metadata. A later info request for
     * the same URL skips the network fetch. It is volatile because the task listener writes it.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme.
     */
    int theme = -1;
    /**
     * Remember a ringtone, notification or alarm request while the permission dialog or the system
     * settings screen is open. -1 in either field means no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;

    private int backgroundColor;
    private String trackName;
    private Toast toast = null;
    /**
     * Initial tint. applyTheme overwrites both colours during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding stays true from bindService until onStop, so onStart does not bind a second
     * time while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Gate which sound and share entries the context menu offers and whether their handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareOption = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Current phase of the blink on the elapsed-time label, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one ad gate.
     */
    private static AdGate adGate = new AdGate();

    /**
     * Polls the service once a second while it plays and mirrors the position on the seek bar and
     * the elapsed-time label. A position of -1 shows as 0:00. It reposts itself only while
     * isPlaying is true, so the polling stops on pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Receives AudioService broadcasts. Every action is ignored unless the service currently holds
     * this activity's playlist, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnPlaylist())
                return;

            // Maps each playback state to the button set, the blink and the progress. Preparing
            // resets progress to zero; Paused makes the elapsed time blink; Stopped clears the
            // progress and the title.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track blanks the title, but the no-track placeholder is left
                        // as it is.
                        if (trackName != null && !trackName.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // The list is redrawn after every state change so the rows can show which track
                // plays.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. When the service is
                // stopped, a real title is replaced with an empty string.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (trackName != null
                            && !trackName.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            }
            else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart. Neither the success broadcast nor the error broadcast triggers any UI
     * change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do in this case

            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do in this case
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist.
     * NOT_LOADED starts an expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service receives the new
                // list only if it holds no playlist or holds the one this activity showed before,
                // so playback of another list is not disturbed.
                boolean serviceAvailable = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap and forced onto the loaded
                // list, so the user's saved modes win over whatever the file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460807_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager's SAVE action.
                    savePlaylistState();
                    if (serviceAvailable) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the elapsed-time blink when the adopted list is the one the service
                    // has paused on.
                    if (audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be read, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, without the save: expandPlaylist already asks the
                // manager to save after expanding.
                boolean serviceAvailable = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460807_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceAvailable) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore
            }
            else if ("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. valueOf throws on a name that PlaylistStatus
                // does not define. Only ERROR_EXPANDING is acted on.
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Has no behaviour and is not registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs after bindService in onStart or in playTrack. It syncs the UI with the service and then
     * reconciles playlists: an empty service receives this list without autoplay, and a service
     * already on the same list becomes the owner of the shared Playlist object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef. Later steps check audioService for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // The service's instance is adopted so that the activity and the service share
                    // one Playlist object, including its current index, and the adapter is pointed
                    // at it.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                // A track requested by the launch intent plays only if the service is stopped, or
                // paused on a different list. Example: the service is paused on this same list, so
                // nothing starts and the request is dropped. Either way it is cleared so it never
                // fires twice.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it switches to the "audio_cache.dat" store and merges in
     * the per-activity file. Then a fresh CacheSyncTask reconciles the entries. Both calls come
     * before the task is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460807_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460807.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Besides marking the cache as unbound, this clears playlistLoader.
            playlistLoader = null;
        }
    };

    /**
     * Reconciles the cache entries of every playlist track with the files on disk and, when the
     * audio service is bound, with the live playback state. It reads the activity's fields from a
     * background thread and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio460807 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Play-state updates apply only when the service holds this playlist.
                    // Otherwise isCur is compared against AudioItem.empty().
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem cur = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean isCur = item.isSameAs(cur);
                        if (activity.cacheService.hasCacheItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            // An entry flagged downloaded loses the flag when its file is gone. It
                            // also loses it when caching is disabled, because
                            // cachedFileStillExists is then false even if the file exists.
                            if (cacheItem.downloaded) {
                                boolean cachedFileStillExists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (!cachedFileStillExists) {
                                    activity.cacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileStillExists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (cachedFileStillExists)
                                    activity.cacheService.setItemDownloaded(key, true);
                                else
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items are handed to the download
                            // queue, except items that cannot be downloaded and live streams.
                            // Items marked as playing or streaming that are not the current track
                            // are set to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !isCur)) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused. Nothing is written when the service is
                        // stopped.
                        if (playingCurrent && isCur) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        if (activity.cacheService.hasCacheItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                boolean cachedFileStillExists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (!cachedFileStillExists) {
                                    activity.cacheService.setItemDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileStillExists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
                                if (cachedFileStillExists)
                                    activity.cacheService.setItemDownloaded(key, true);
                                else
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed as the task's Object result and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            // The list is redrawn only when an entry changed and the task was not cancelled in
            // onStop.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Builds the UI and decides where the playlist comes from. It restores the dialog and refresh
     * state on recreation, reads the autoplay extra on a fresh start, and then builds, loads or
     * waits for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460807_activity_title);

        // setInflatedId(View.NO_ID) keeps the id of the inflated layout's root.
        // applyColors later looks that view up as R.id.music_controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View rootView = viewStub.inflate();
            if (rootView == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields, which updatePlayPauseButtons also fills lazily. A
        // missing view simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (theme == -1)
            theme = AppTheme.getThemeId(this);

        boolean refreshActionReady = false;
        // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                refreshActionReady = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackName = savedInstanceState.getString("StatusText");
            // The saved title text is shown again at once, before the service reconnects.
            if (trackName != null)
                setTrackTitle(trackName);

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // Only when the manager is idle. A fixed list is built straight from the four parallel
        // resource arrays. An expandable list is loaded from the saved JSON file with a maximum
        // age of 86,400,000 ms (24 × 60 × 60 × 1000). The age is 0 when a track-info dialog or
        // info fetch is being restored.
        if (!Audio460807_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460807_track_types,
                    R.array.Audio460807_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460807/playlist_225";
                expander = expander.addTracks(this, R.array.Audio460807_track_files, R.array.Audio460807_track_titles,
                        R.array.Audio460807_track_descriptions, R.array.Audio460807_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
            else {
                needRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !refreshActionReady ? 24 * 60 * 60 * 1000 : 0);
            }
        }
        else {
            // The manager is still loading or expanding, so its result arrives through
            // PlaylistManagerReceiver. Only on a fresh start is expandability recomputed here;
            // after recreation the saved flags already hold.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460807_track_types,
                        R.array.Audio460807_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio460807_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is stored in the rotation field.
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyTheme to take the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is an indeterminate
     * progress dialog shown while that info is fetched. onPrepareDialog fills the first and starts
     * the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog builder = null;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder confirmDlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                confirmDlgBuilder.setTitle(R.string.track_info_dialog_title);
                confirmDlgBuilder.setView(trackInfoView);
                confirmDlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so the dialog is not shown again
                    // after recreation.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                confirmDlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                builder = confirmDlgBuilder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                builder = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the wait stops the fetch and drops the pending item. removeDialog
                    // discards the instance, so the next showDialog(3) builds and prepares a fresh
                    // one. Nothing happens here when no task is running.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default: builder = super.onCreateDialog(id);
        }
        return builder;
    }

    /**
     * Runs every time a managed dialog is shown, including on restore after recreation. That is
     * why dialog 3 starts its fetch here and not in onCreateDialog: a restored pendingItem
     * restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog builder) {
        super.onPrepareDialog(id, builder);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    boolean available;

                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field controls a heading, a separator line and a text view together.
                    // All three are hidden when the value is null or empty, so a track without an
                    // artist shows no artist section.
                    available = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (available) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    available = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (available) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    available = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (available) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Shoutcast information
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    available = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (available) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    available = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (available) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; scrolling earlier would have no height to move within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    final String url = item.uri;
                    // Live streams are queried with StreamInfoTask. A URL equal to lastBadHtml
                    // skips the request and opens the dialog at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(url)) {
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // Remember streams whose status page could not be read
                                    if (metadata == TrackMetadata.empty()) {
                                        // Recorded so the next info request for this stream skips
                                        // the fetch.
                                        lastBadHtml = url;
                                        metadata = TrackMetadata.empty();
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(url);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // For files, the result fills the dialog directly. The metadata title is
                        // used when it is non-empty, otherwise the playlist title. The description
                        // always comes from the item. Dialog 3 is removed before dialog 2 opens.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                final String title = metadata.getSongTitle();
                                final String album = metadata.album;
                                final String artist = metadata.artist;
                                final String year = metadata.year;
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = url;
                                // Assets are opened relative to the playlist folder. Example:
                                // folder "music" and uri "a.mp3" give "music/a.mp3". An empty
                                // folder leaves the uri as it is, and a null playlist uses the
                                // fixed "Audio460807/playlist_225" folder.
                                String folder = playlist != null ? playlist.folder : "Audio460807/playlist_225";
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + url;
                                AssetFileDescriptor fd = Audio460807.this.getAssets().openFd(path);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still produces the info dialog,
                                // with empty metadata, posted to the handler so it runs outside
                                // this prepare call.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                        else {
                            // Other files are fetched by URL with RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(url);
                        }
                    }
                }
                else {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed in a posted runnable that runs after this prepare call returns.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Share is pinned to the action bar, or removed when sharing is turned off. Refresh is kept
     * only for expandable playlists. If a refresh started before the menu existed, its animation
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshMenuItem != null) {
                if (refreshing)
                    startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens. Any repeat mode not named in the switch shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistMenu != null) {
            SubMenu submenu = playlistMenu.getSubMenu();
            if (submenu != null) {
                int opt;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    opt = R.id.shuffle_mode_off;
                else
                    opt = R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(opt);
                if (item != null)
                    item.setChecked(true);
            }
        }
        playlistMenu = menu.findItem(R.id.repeat_mode);
        if (playlistMenu != null) {
            SubMenu submenu = playlistMenu.getSubMenu();
            if (submenu != null) {
                int opt = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:  opt = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: opt = R.id.repeat_mode_all;    break;
                }
                MenuItem item = submenu.findItem(opt);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries take effect only when a playlist exists. Without one they
                // also fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it after the list is replaced.
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio460807_activity_title);
                handled = true;
                break;
            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text, followed by
                // the uri for remote items; else a description of the playlist's current item;
                // else the app name in the listening_to phrase.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, track);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }

                if (message.length() == 0) {
                    String name = AppTheme.getAppName(this, theme);
                    message = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no-current-track toast, whatever is playing.
                Toast.makeText(Audio460807.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm group ids, sent as
     * pendingType by setSoundWithPermission. Whether the permission was granted or refused, the
     * pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettings uses to open the system write-settings
        // screen. The pending sound is applied only if permission is now granted and both pending
        // fields are still set; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            } else {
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

    /**
     * Binds the audio service and the cache service together, guarded by serviceBinding so onStart
     * cannot bind twice before the connection completes. Then it registers the three local
     * receivers. The UI is refreshed at once, and refreshed again when onServiceConnected arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both services are bound and
            // unbound as a pair.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is busy saving or
     * expanding. The cache task is cancelled, both services are unbound, and the receivers are
     * unregistered, so no broadcast reaches the stopped UI.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio460807_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again. A
        // null trackTitleView also makes updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and the playlist's player state and current index on
        // every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the blink timer stopped, so neither touches the
        // activity after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable playlist, the manager's saved status decides what
        // happens: EXPANDED starts a fresh expansion, and SAVED reloads the file with the 24-hour
        // maximum age. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460807_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back. The scroll offset is
     * captured only while the info dialog shows; otherwise the saved bundle has no
     * "TrackInfoScrollY" and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackName);
    }

    @Override
    protected final void applyColors(int bgColor, int accentColor) {
        // -1 keeps the current background. The controls root keeps the R.id.music_controls id
        // because onCreate inflated the stub with setInflatedId(View.NO_ID).
        if (bgColor != -1) {
            backgroundColor = bgColor;

            View v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(backgroundColor);
        }

        applyTheme(accentColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static AdGate whether ads may show.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460807_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Returns false for a missing cache service or an empty name; otherwise checks that the cache
     * service's path for the name exists on disk.
     */
    private boolean isCachedFile(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getItemPath(key)).exists();
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so callers take the no-fetch path.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0)
            return;
        playTrack(pos);
        eventName();
        getString(R.string.Audio460807_activity_title);
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Previous and next go through the service only while it holds this
     * playlist. Otherwise they just move the local index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getString(R.string.Audio460807_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isServiceOnPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isServiceOnPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, and the repeat button cycles OFF,
            // ONE_TRACK, ALL_TRACKS, OFF, each time with a toast naming the new mode.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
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

    /**
     * Each added item carries the track position as its item id, and onContextItemSelected reads
     * the position back from there. Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos))
            return;

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry appears only when the item exists.
            menu.add(MENU_GROUP_METADATA, pos, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony.
        if (allowRingtone && hasTelephony())
            menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        if (allowNotification)
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarm)
            menu.add(MENU_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * An item id of -1 goes to the superclass. Every handled group returns true, and unknown
     * groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos;

        if ((pos = item.getItemId()) == -1)
            return super.onContextItemSelected(item);

        AudioItem track;
        AudioItem audioItem;
        String message;

        switch (item.getGroupId()) {
            case MENU_GROUP_METADATA:
                if (playlist != null) {
                    track = playlist.getItem(pos);
                    if (track != null) {
                        // Only stores the item and shows dialog 3; onPrepareDialog starts the
                        // fetch from pendingItem.
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // With write-settings access the request goes straight to the storage-permission
                // step. Otherwise the user is asked to grant access first, and onActivityResult
                // resumes the request.
                if (allowRingtone) {
                    if (canWriteSettings())
                        setSoundWithPermission(MENU_GROUP_RINGTONE, pos);
                    else
                        requestWriteSettings(MENU_GROUP_RINGTONE, pos);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (allowNotification) {
                    if (canWriteSettings())
                        setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, pos);
                    else
                        requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, pos);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (allowAlarm) {
                    if (canWriteSettings())
                        setSoundWithPermission(MENU_GROUP_ALARM_SOUND, pos);
                    else
                        requestWriteSettings(MENU_GROUP_ALARM_SOUND, pos);
                }
                break;
            case MENU_GROUP_SHARE:
                if (allowShare) {
                    message = "";
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            // describeItem always wraps its text in the listening_to phrase, so
                            // the app-name fallback here applies only when that phrase formats to
                            // an empty string.
                            if (message.length() == 0) {
                                String name = AppTheme.getAppName(this, theme);
                                message = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    track = playlist.getItem(pos);
                    // Only downloadable, non-live tracks are cached. Without a bound cache
                    // service, a DOWNLOAD intent starts the service; with one, the track is queued
                    // directly.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(track.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(pos);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    track = playlist.getItem(pos);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_POSITION:
                playTrack(pos);
                eventName();
                getString(R.string.Audio460807_activity_title);
                break;
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track the service is on, playback also seeks to 0. In both cases the
                    // cached size entry for that uri is reset to 0 and the list is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Downloads the track and then plays it. A PLAY pending intent carries the index,
            // playlist id, manager prefix and title, plus a nested pending intent that reloads the
            // saved playlist. Each PendingIntent gets its own IdGenerator request code so the two
            // are not merged into one.
            case MENU_GROUP_QUEUE:
                if (playlist != null) {
                    track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460807_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        Intent load = Audio460807_PlaylistManager.buildLoadIntent(this,
                                "Audio460807_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        load, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pi);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio460807_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", and a remote item appends a space and its uri. Without a title the uri alone is
     * used, and an item with neither yields an empty string. The text is then placed into the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * For non-empty stream metadata, the title becomes the item title, two line separators and the
     * song title. The info text lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are cleared, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String info;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending fields are cleared at once. The dialog switch is posted to the handler because
     * task listeners can call this while dialog 3 is still being prepared. The scroll offset is
     * reset for the new content.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With -1, the primary colour is the toolbar theme's text colour, kept from before if the
     * theme attribute is missing; any other value is used as given. The secondary colour is
     * derived from the primary one through the same theme, then both tint the transport controls.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * Collapses the refresh action view and clears the deferred-start flag, so onCreateOptionsMenu
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings permission to check, so this always returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then asks for confirmation. The positive button opens this package's
     * write-settings screen with request code 50. The negative button, any other answer and a
     * cancel all clear the pending request.
     */
    private void requestWriteSettings(final int type, final int pos) {
        pendingType = type;
        pendingIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, the permission is
     * requested with pendingType as the request code (for example alarm group 3), after a
     * rationale dialog when the platform says one should be shown, and the flow continues in
     * onRequestPermissionsResult. With the permission held, the group maps to its RingtoneManager
     * type and the request is cleared.
     */
    private void setSoundWithPermission(int type, int pos) {
        pendingType = type;
        pendingIndex = pos;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio460807.this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio460807.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio460807.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio460807.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingType);
            }
            return;
        }

        switch (type) {
            case MENU_GROUP_RINGTONE:
                setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM_SOUND:
                setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Refuses when external storage is not mounted, the index is invalid, the track is a live
     * stream, or a ringtone is asked for on a device without telephony, each with its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSound(int pos, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == type) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
     * The negative button is wired to the same listener as the positive one; the listener tells
     * them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     * setSound and the toasts only pass those three.
     */
    private String typeLabel(int type) {
        int typeLabelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeLabelId);
    }

    /**
     * Yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the playlist's current index first, so the list highlights the track even when no
     * service is bound. Play is sent only when the adapter has an item at that position and the
     * service is bound. If the service is not bound, it is bound again with the play intent.
     */
    private void playTrack(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi load the new track's title
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then scrolls back to the
     * saved position. A pending autoplay request is consumed with the same rule as in the service
     * connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio460807));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                playFirstTrack = false;
            }
        }
    }

    /**
     * Without the menu item it only records the request; onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this
     * activity's.
     */
    private boolean isServiceOnPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Re-reads the seek bar every call because onStop clears the field. When the service is not on
     * this playlist, the controls are disabled and reset to the no-track state. Otherwise the
     * bar's maximum is the track duration, and the position and times are refreshed. Polling
     * restarts while the service plays, and the seek listener is installed again.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isServiceOnPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is reloaded only when the view was dropped, the title is unset, or it
            // shows the placeholder, so error text or other broadcast text stays visible.
            if (trackTitleView == null
                    || trackName == null
                    || trackName.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalTime = audioService.getDuration();
            String timeStr = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
            setTotalTimeText(timeStr);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioService != null) {
                    if (fromUser) {
                        // Dragging always updates the label, but the seek reaches the service only
                        // while it holds this playlist.
                        if (isServiceOnPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this activity's playlist; in every other case the play
        // button shows.
        boolean showPause = isPlaying && isServiceOnPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // The text is stored even if the view is missing, so onSaveInstanceState can save it.
        trackName = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        // Pausing makes the elapsed time blink through blinkTimer.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // The label is made visible again so a stop never leaves it hidden mid-blink. Nothing
        // happens when the label view was never looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SharedPreferences preferences() {
        // This named file holds the shuffle and repeat modes. The scroll state uses
        // getPreferences, a separate per-activity file.
        return getSharedPreferences(
                "com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local list and the service list, shuffling each when the mode is
     * SHUFFLE. The service list is reshuffled only when it differs in order from the local one.
     * The mode is then stored and a toast is shown if a message is given.
     */
    private void setShuffleMode(final ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private ShuffleMode readShuffleMode() {
        SharedPreferences prefs = preferences();
        // The default is SEQUENTIAL when nothing is stored. valueOf throws if the stored name is
        // not a ShuffleMode.
        return prefs != null
                ? ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = readShuffleMode();
        // The playlist and service fallbacks apply only when readShuffleMode returns null, meaning
        // no preferences object was available.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the service and on the local list, then stores it and shows the toast when
     * a message is given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current icon with the primary tint, and SEQUENTIAL sets the shuffle icon
     * with the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;

        switch (mode) {
            case SHUFFLE:
                color = primaryColor;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private RepeatMode readRepeatMode() {
        SharedPreferences prefs = preferences();
        return prefs != null
                ? RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    /**
     * As with shuffle, the stored value wins, and the other sources are used only when no
     * preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        int color;

        switch (mode) {
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This filter is replaced at the end of the method by the primary colour.
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One Toast is reused, so rapid mode changes replace the shown text rather than queueing
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio460807.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. maxAgeMillis is passed through
     * unchanged. The outcome comes back as a LOADED, NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.action.LOAD", null,
                this, Audio460807_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460807_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.action.SAVE", null,
                this, Audio460807_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460807_playlist.json");
        // The list is handed over through the manager's static current playlist, because the
        // intent carries only the file name; it must be set before the service starts.
        Audio460807_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460807.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460807_PlaylistManager.class);

        // The list built here has no tracks added through addTracks. It is published as the
        // current playlist, and the manager receives the resource array ids to fill it, saving the
        // result afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460807/playlist_225";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentList = expander.build();
        Audio460807_PlaylistManager.setCurrentPlaylist(currentList);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460807_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460807_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460807_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460807_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460807_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh animation stops on the EXPANDED broadcast or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Also returns true when no TelephonyManager is available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the position is NO_POSITION and is stored as 0.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playlist's player state and current index are stored next to the scroll
                    // position.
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
     * Before the service receives a new list, this keeps the track the service is on. When the
     * service's list does not match this activity's list but is the same playlist, the current
     * index is carried over to the new one. The service's player state is copied, and then the
     * service adopts the new list.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.prepare();
            // Callers assign the new list to the playlist field first, so this compares the
            // service's list with newPlaylist itself. If the service holds a different playlist,
            // the method returns without changing the service.
            if (!svcPlaylist.matches(playlist)) {
                if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is trusted only when its item agrees with the service's
                // current item. Otherwise the item is searched for in the new list, first as an
                // item and then by uri. Example: an index of 3 whose item differs leads to
                // indexOf, then to indexOfUri if that returns -1.
                int pos = svcPlaylist.getCurrentIndex();
                if (pos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pos), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        pos = newPlaylist.indexOf(audioItem);
                        if (pos == -1) {
                            pos = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    }
                    else {
                        pos = -1;
                    }
                }

                // A position not found in the new list leaves its current index unchanged.
                if (newPlaylist.isValidIndex(pos))
                    newPlaylist.setCurrentIndex(pos);
            }

            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
}

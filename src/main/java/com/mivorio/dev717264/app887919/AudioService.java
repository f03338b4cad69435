/*
 * Plays one playlist's tracks with a single MediaPlayer and keeps screens informed through local
 * broadcasts. Requests arrive on the main thread, either as start intents in onStartCommand or as
 * calls through the binder. play and startItem decide between resuming and opening a new source.
 * That source is an asset, a cached file found through the bound AudioCacheService, or the network
 * URL. The player callbacks then drive the state: onPrepared starts playback, onCompletion moves
 * on through the playlist, and onError stops. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it, and the notification is rebuilt from
 * nowPlayingText and state.
 */
package com.mivorio.dev717264.app887919;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, downloaded tracks from the
 * cache, other remote files and live streams by URL. Screens bind to it, hand it their playlist
 * and send it the play, pause, stop, next and previous actions; it reports back through local
 * broadcasts and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState broadcasts name() of these constants, so their names are the text receivers get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * All action, extra and broadcast strings share this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev717264.app887919.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is used for startForeground and for notify, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, if any. The PlaylistManagers report loaded playlists through the
     * static hooks, which forward them here on the main thread.
     */
    private static AudioService instance;
    /** The last playlist a PlaylistManager loaded, kept for a play request that names its id. */
    private static volatile Playlist loadedPlaylist;
    /**
     * Posting to the main looper runs playPending on the same thread as onStartCommand.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a play request names a playlist this service does not hold: the track at
     * startPosition is played once the playlist with pendingPlaylistId has been loaded. Screens
     * clear both when they hand over their own playlist.
     */
    private boolean autoPlay;
    public int startPosition;
    private String pendingPlaylistId;

    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from the bind or play intent and echoed in every state broadcast. It keeps its old
     * value when the intent has no PLAYER_TYPE.
     */
    private int playerType;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. The position, duration and seek methods check it
     * before touching the player.
     */
    private boolean prepared;
    /**
     * True when the source is the network URL; only then is the Wi-Fi lock taken.
     */
    private boolean streaming;
    /** The track being played, or null while stopped. */
    private AudioItem currentItem;
    /**
     * The last text sent in NOW_PLAYING_TEXT_CHANGED, also used as the notification title.
     */
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private WifiManager.WifiLock wifiLock;

    // Downloaded tracks are played from their cache file; the cache service knows where it is.
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast needs AudioCacheService's onBind to return a ServiceBinder. Until this
            // runs, cacheService is null and every non-asset track is streamed.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a PlaylistManager, on its worker thread, when it has loaded a saved playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Stored before posting, so a play request handled before the posted runnable still finds
        // the playlist in handlePlay.
        loadedPlaylist = playlist;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.playPending(playlist);
            }
        });
    }

    /**
     * Called by a PlaylistManager with the playlist as it was before expanding. A loaded copy of
     * that playlist is out of date now, so a later play request loads it again.
     */
    public static void onPlaylistExpanded(Playlist base) {
        final Playlist loaded = loadedPlaylist;
        // Read into a local once, so the null check and the compare use the same playlist even if
        // another thread replaces it.
        if (loaded != null && base != null && loaded.isSamePlaylist(base))
            loadedPlaylist = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that from now on the playlists posted by onPlaylistLoaded reach this
        // service.
        instance = this;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        // Not reference counted, so one release frees the lock however many streaming tracks
        // acquired it.
        wifiLock.setReferenceCounted(false);

        // BIND_AUTO_CREATE starts AudioCacheService if needed. The connection arrives later and
        // asynchronously.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Frees the player and the Wi-Fi lock before unbinding from the cache service.
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if it still points to this instance, so a newer service object is not
        // unset.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous playerType when the binding intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent, or with an unknown action, does nothing beyond keeping the
        // service started.
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Moves the playlist's cursor first, and play then takes the new current index. If
                // that index holds the item already loaded, play resumes it or lets it go on.
                playlist.next(AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // starting the service is all that is needed
        }

        // If the system kills the process, the service is not recreated until a new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * A play request that names another playlist than the one held here (a download finished
     * after its screen went away) is served from the last loaded playlist, or the playlist is
     * loaded first through the request's load intent.
     */
    private void handlePlay(Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without TRACK_INDEX the playlist's current track is played, or index 0 when no playlist
        // is held.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                (playlist != null) ? playlist.getCurrentIndex() : 0);

        // Example: while holding playlist "A", a request for "B" plays at once if loadedPlaylist
        // is "B". Otherwise it stores the index and id and waits for onPlaylistLoaded. A request
        // without a playlist id always plays from the playlist held here.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final Playlist loaded = loadedPlaylist;
            if (loaded != null && playlistId.equals(loaded.id)) {
                setPlaylist(loaded);
                play(index);
                return;
            }

            // playPending reads all three back when the playlist arrives.
            autoPlay = true;
            startPosition = index;
            pendingPlaylistId = playlistId;

            final String title = intent.getStringExtra(EXTRA_TITLE);
            // Shows the requested title while the playlist loads.
            if (title != null)
                setNowPlayingText(title);

            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    // The load will not happen, so autoPlay is dropped and a later load of that
                    // playlist does not start playback.
                    autoPlay = false;
                }
            }
            return;
        }

        play(index);
    }

    private void playPending(Playlist loaded) {
        // A playlist that arrives with another id, or after a screen cleared autoPlay, is ignored
        // here but is still kept in loadedPlaylist.
        if (autoPlay && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(startPosition);
        }
    }

    /**
     * Plays the playlist's track at index. A paused track is resumed, and the track already
     * playing or preparing goes on.
     */
    private void play(int index) {
        // With no playlist, or an index the playlist rejects, nothing changes.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);

        // areSame compares contents, so an equal track in a reloaded playlist counts as the
        // current one and keeps its position.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                // The state is unchanged, but the broadcast is sent again so screens learn the
                // current state.
                setState(state);
                return;
            }
        }

        // Any other case, including a different track or no player, opens the track from the
        // start.
        startItem(item);
    }

    private void startItem(AudioItem item) {
        // Releases the old player and any Wi-Fi lock before the new player is built, so two
        // players never play at once.
        releasePlayer();

        currentItem = item;
        // An item without a title is shown by its uri.
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Keeps the CPU awake while the player plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try {
            if (item.isAsset()) {
                streaming = false;
                // An asset uri is relative to the playlist folder, so folder "music" with uri
                // "a.mp3" opens "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so it is closed here.
                afd.close();
            } else {
                final String cachedPath = getCachedPath(item);
                // No cache path means the URL is played over the network.
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? item.uri : cachedPath);
                if (streaming)
                    wifiLock.acquire();
            }

            // The Preparing state and the foreground notification go out before prepareAsync.
            // onPrepared later switches the state to Playing.
            setState(PlaybackState.Preparing);
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            fail();
        }
    }

    /**
     * The cache file of a downloaded track, or null when it has to be streamed.
     */
    private String getCachedPath(AudioItem item) {
        if (cacheService != null && cacheService.isCacheReady(item.uri)) {
            final String path = cacheService.getItemPath(item.uri);
            // A ready entry whose file is gone is streamed instead of failing.
            if (new File(path).exists())
                return path;
        }
        return null;
    }

    private void pause() {
        // Only a playing track pauses; during Preparing or while stopped the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // While paused the notification stays, but it can be swiped away.
            stopForeground(false);
            // Posted again so the notification shows the play action.
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void stop() {
        // stopSelf ends the started state, but the service stays alive while screens are still
        // bound to it.
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stopped is sent before ERROR, because screens blank the title on Stopped and show the
     * error message in its place.
     */
    private void fail() {
        final String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The unable_to_play string takes the failed track's title as its format argument.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the flags always match a released state.
        prepared = false;
        streaming = false;
        if (wifiLock != null)
            wifiLock.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        // The service is already in the foreground from startItem, so only the notification's
        // content is refreshed.
        notificationManager.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the next track in play order follows; with
     * repeat OFF the playlist stays on its last track, and playback stops there.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }

        // Example: with repeat OFF on the last of five tracks, the index is 4, next leaves it at
        // 4, the indexes match and playback stops. In other modes a next that returns the same
        // index, as in a one-track playlist, plays that track again.
        final int index = playlist.getCurrentIndex();
        final RepeatMode mode = getRepeatMode();

        if (mode == RepeatMode.ONE_TRACK) {
            // startItem is used instead of play because the state is still Playing at completion,
            // so play would see the same item and do nothing.
            startItem(playlist.getItem(index));
            return;
        }

        playlist.next(AdvanceReason.MANUAL);
        if (mode == RepeatMode.OFF && playlist.getCurrentIndex() == index)
            stop();
        else
            startItem(playlist.getItem(playlist.getCurrentIndex()));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports where the seek landed, read from the player after the seek finished.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist before the broadcast, so a receiver that reads the playlist
        // sees the new state.
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the track and the actions for the current state. A tap reopens the owner screen of
     * the playlist (its id is the screen's class name) on the current track.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id);
            // The screen gets the current index as AutoPlayTrack. CLEAR_TOP with SINGLE_TOP brings
            // an open screen to the top and hands it the intent through onNewIntent instead of
            // creating another one.
            screen.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            screen.putExtra("fromNotification", true);
            screen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each build, so a tap always carries the latest index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Paused shows the play action; Preparing and Playing show pause.
        if (state == PlaybackState.Paused)
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.notification_play), actionIntent(ACTION_PLAY));
        else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.notification_pause), actionIntent(ACTION_PAUSE));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_stop), actionIntent(ACTION_STOP));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), actionIntent(ACTION_NEXT));

        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // All actions use request code 0. They stay distinct PendingIntents because the action is
        // part of Intent equality.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes over the network rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once a track is loaded, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The position in ms, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // prepared is cleared whenever the player is released, so a position is read only from a
        // prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
    }

    public RepeatMode getRepeatMode() {
        // The playlist's mode wins. The field is used only while no playlist is held, and
        // setRepeatMode writes both.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held; the service has no shuffle setting of its own.
        return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Screens clear this when they hand over their own playlist, so a pending load no longer
        // starts playback.
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        // The action getters let screens build start intents without access to the private
        // constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}

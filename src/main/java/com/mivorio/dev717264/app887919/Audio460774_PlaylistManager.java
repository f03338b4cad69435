package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists and reports
 * the outcome through local broadcasts. Its status is also kept in shared preferences.
 */
public class Audio460774_PlaylistManager extends IntentService {
    /**
     * The loader, expander, cancel flag and status are volatile because onStartCommand runs on the
     * main thread while onHandleIntent runs on the worker thread, and a cancel must be seen by the
     * worker.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final private static String ACTION_LOAD =
            "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.LOAD";
    final private static String ACTION_SAVE =
            "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.SAVE";
    final private static String ACTION_EXPAND =
            "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.EXPAND";
    final private static String ACTION_CANCEL =
            "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.CANCEL";

    public static final String
            SUBCLASS_NAME = "Audio460774_PlaylistManager";
    private static final String
            PREFS_NAME = "com.mivorio.dev717264.app887919."
            + "Audio460774.PlaylistManager",
            EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS =
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    final public static String BROADCAST_ERROR =
            "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED =
                    "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED =
                    "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED =
                    "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives one service instance and is shared by every caller of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio460774_PlaylistManager() {
        super(SUBCLASS_NAME);
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio460774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Putting the extra explicitly matters: without it onHandleIntent falls back to one day.
        final long maxAgeMillisecs = 0;  // 0 accepts a playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }


    /**
     * Loads a playlist from a file unless it is older than the given maximum age.
     * <p>
     * Sets the relevant status in the playlist manager; the caller sends the broadcasts.
     * This method is called on the intent service worker thread.
     * @param maxAgeMillisecs The maximum age in milliseconds, starting from the time the
     *                        playlist was saved. An older playlist is rejected and the
     *                        status is set to STALE. A maxAgeMillisecs value of
     *                        zero means an infinite age (i.e. any age playlist is acceptable).
     * @return        an instance of Playlist, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(final String fileName,
                  final long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so time spent opening does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled open without an exception returns null and leaves the status as the
                // caller set it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // Example: saved 90,000,000 ms ago with a one-day limit of 86,400,000 gives
                    // STALE. A negative age is rejected only when a limit is set; a limit of zero
                    // or less accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Reject playlist, set appropriate status & the broadcast will be sent
                        // by the method that called this method.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved in this service's shared preferences
     * rather than the instance variable.
     * @return        the PlaylistStatus value, or UNKNOWN if it cannot be determined
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reading the preferences lets callers without a service instance see the status, and it
        // persists after the service stops.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // The stored value must be a PlaylistStatus constant name, because valueOf rejects
            // anything else.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix shared by this service's action and broadcast names.
     */
    public static String getPrefsName() {
        // Example: the result followed by "action.LOAD" is ACTION_LOAD. The EXTRA_ names do not
        // share this prefix.
        return PREFS_NAME + ".";
    }

    /**
     * Sets the loaded playlist field for this service.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING makes isSavingOrExpanding true and keeps onDestroy from cancelling the
            // loader.
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so that a cancel or onDestroy targets this save rather than an
            // earlier load.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(fileName);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Either playlist is invalid or error was trapped. Set appropriate status & broadcast error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null file name is left out of the broadcast.
        broadcastError(fileName, null);
    }

    /**
     * Updates the status field and the status saved in this service's shared preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance; commit writes the preferences synchronously for
        // readStatus.
        this.status = status;
        // Ensure SharedPreference is updated
        putStatus(STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        // Create and send the "playlist saved" local broadcast
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates a value in this service's shared preferences.
     */
    private void putStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     * @param fileName  name of file if the error is related to loading or saving playlist,
     *                  or null
     * @param src  playlist ID if the error is related to expanding playlist,
     *                  or null
     */
    private void broadcastError(final String fileName, final String src) {
        // Create and send the error local broadcast
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this is called, because the broadcast carries it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (src != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, src);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Returns the current loaded or expanded playlist, or null if there is none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines whether the intent service is expanding a playlist,
     * as saved in the service's shared prefs.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the intent service is loading or expanding a playlist,
     * as saved in the service's shared prefs.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the intent service is saving or expanding a playlist,
     * as saved in the service's shared prefs.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist that is being saved is left to finish
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a pending or running expansion is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // default 1 day
                // An empty or missing name is reported as ERROR_LOADING without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {  // failed for some reason
                        // Create and send the "playlist not loaded" broadcast
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(intent2);
                    } else if (playlist != null) {  // success!
                        // Create and send the "playlist loaded" local broadcast
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver calling getLoadedPlaylist sees
                        // the new playlist.
                        setLoadedPlaylist(playlist);
                        intent2.putExtra(EXTRA_FILENAME, fileName);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The saved playlist is whatever is loaded now; if there is none, it ends in
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getLoadedPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String src = currentPlaylist.id;
                    Playlist playlist = null;

                    // All four resource ids must be given, because getStringArray throws
                    // Resources.NotFoundException for id 0.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int metadataTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this intent ran skips the expansion.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                final String[] items = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] metadataTypes = resources.getStringArray(metadataTypesRes);
                                // The expanded playlist inherits the current playlist's artist,
                                // artwork, album and genre.
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                playlist = expander.expand(items, titles, descriptions, metadataTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over any result, so a cancelled expansion is never stored.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // The expanded playlist replaces the loaded one
                        if (playlist != null) {
                            // Create and send the "playlist expanded" broadcast
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told.
                            setLoadedPlaylist(playlist);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // The save follows the expanded broadcast, so receivers get EXPANDED
                            // before SAVED or the error.
                            savePlaylist(playlist, fileName);
                            // savePlaylist will leave the status as SAVED or ERROR_SAVING
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, src);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel is handled here because onHandleIntent takes intents one at a time and
            // would reach it only after the current work ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

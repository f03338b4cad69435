/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService,
 * and reports each outcome to the rest of the app through local broadcasts. A LOAD reads a
 * playlist file and rejects it if it is older than a maximum age. A successful load stores the
 * playlist in a static field. EXPAND and SAVE then work on that stored playlist, so they rely on
 * an earlier load or on setCurrentPlaylist. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so other components can query progress through the static isLoading,
 * isExpanding and isSaving helpers. A CANCEL intent is handled on the main thread and flags the
 * running loader or expander.
 */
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

public class Audio460808_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status; getStatus reads it from any
     * ContextWrapper, not only from this service.
     */
    public static final String SHARED_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager";
    private static final String SAVE_KEY_STATUS = "STATUS";

    // Actions
    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.CANCEL";

    // Parameters
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.ERROR";

    /**
     * Obtained in onCreate, so broadcasts are only possible after the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its intent
     * queue is empty; later EXPAND and SAVE intents and getCurrentPlaylist read it from here.
     */
    private static Playlist currentPlaylist;

    public Audio460808_PlaylistManager() {
        super("Audio460808_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so tearing down the service does not mark an
        // in-progress save as cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null)) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method will execute on a thread other than the main UI thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A value
                // of 0 or less turns the age check off (see createLoadIntent).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    onBadPlaylist(filename);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null while the status is still LOADING.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        onLoaderCancelled(filename);
                    } else if (playlist == null) {
                        onPlaylistNotLoaded(filename);
                    } else {
                        onPlaylistLoaded(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once into a local, so a concurrent setCurrentPlaylist
                // cannot swap it partway through expansion.
                Playlist currentPlaylist = Audio460808_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    onExpansionError(null);
                } else {
                    String playlistId = currentPlaylist.id;
                    // The four array ids default to 0, which is never a valid Android resource id;
                    // callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not empty: "" gives false even
                    // if the extra is true. A null filename passes this check, and savePlaylist
                    // then reports it as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        onExpanderCancelled(currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                // The new expander copies the author, image, album and genre from
                                // the current playlist. It is then expanded from the four resource
                                // arrays and built into a new Playlist.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expanded stays null when resources are unavailable, and that case is
                    // reported as ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        onExpanderCancelled(playlistId);
                    } else if (expanded == null) {
                        onExpansionError(playlistId);
                    } else {
                        onPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist. savePlaylist reports a null playlist or a missing
                // filename as a save error.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null unless the file is opened and fresh. Status then records STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // now is taken before the file is read, so the age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long then = fileLoader.timestamp;
                    long elapsedMillis = now - then;
                    // Example: if maxAgeMillis is 86,400,000 and the file timestamp is 90,000,000
                    // ms before now, elapsed exceeds the limit and the result is STALE. A
                    // timestamp later than now gives a negative elapsed value, which is also
                    // STALE.
                    if ((maxAgeMillis > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist goes to AudioService here, before onPlaylistLoaded stores
                        // it in the static field and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if ((currentPlaylist == null) || (filename == null) || "".equals(filename)) {
            onPlaylistSaveError(filename);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field that onStartCommand and onDestroy look at, so after this point a
            // cancel or teardown sees the saving loader.
            fileLoader = new Playlist.PlaylistLoader(currentPlaylist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                // The SAVED broadcast is sent only when save returns without an IOException.
                onPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                onPlaylistSaveError(filename);
            }
        }
    }

    private void onPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so a receiver that reacts by sending EXPAND or
            // SAVE finds this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void onPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status carries the reason here: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void onPlaylistExpanded(Playlist playlist) {
        setStatus(PlaylistStatus.EXPANDED);
        // Runs before the next lines replace currentPlaylist, so AudioService gets the static
        // playlist as it was before this expansion.
        AudioService.onPlaylistExpanded(currentPlaylist);
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the current one, and a later SAVE writes it.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void onPlaylistSaved(String filename) {
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void onPlaylistSaveError(String filename) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void onLoaderCancelled(String filename) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
    }

    private void onExpanderCancelled(String playlistId) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
    }

    private void onExpansionError(String playlistId) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
    }

    private void onBadPlaylist(String filename) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
    }

    /**
     * Receivers tell failures apart only by EXTRA_STATUS, so each caller sets the status first. A
     * filename and a playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(SAVE_KEY_STATUS)) {
                String statusStr = sharedPref.getString(SAVE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    // Common prefix of this service's actions and broadcasts
    public static String getIntentPrefix() {
        // Matches the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which lack the
        // "Audio460808." part.
        return "com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.";
    }

    /**
     * Sets the field first and then persists the value, so this instance and other components
     * reading SharedPreferences agree once the call returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SAVE_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. This is acceptable because setStatus runs on the
                // worker thread for every action.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio460808_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading, so this returns true during both phases that follow a LOAD.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // Returns true for SAVING and also for EXPANDING, because an expansion may end in a save.
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460808_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Volatile because these fields are replaced on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel. Both hold the most recent instance and are
     * never cleared.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
}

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460648_PlaylistManager extends IntentService {

    /**
     * Prefix which must be placed before all actions on intents addressed to
     * this service.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460648." + "PlaylistManager" + ".";

    /**
     * Prefix of the keys of extras attached to intents.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919." + "PlaylistManager" + ".";

    /** Preferences file for this manager */
    private static final String PREFS_FILE = "com.mivorio.dev717264.app887919.Audio460648." + "PlaylistManager";

    /**
     * Action for intents that instruct the manager to load a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for intents that instruct the manager to cancel an operation in
     * progress.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action for intents that instruct the manager to save a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action for intents that instruct the manager to fill in playlist
     * details from resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for broadcast intent that informs listeners that a playlist has been
     * loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action for broadcast intent that informs listeners that a playlist could
     * not be loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action for broadcast intent that informs listeners that a playlist's
     * details have been loaded from resources.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action for broadcast intent that informs listeners that a playlist has been
     * saved to file.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action for broadcast intent that informs listeners that an error has occurred.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Key for extra attached to intents which carries the name
     * of the playlist file.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Key for extra attached to broadcast intents which carries the ID of
     * the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Key for extra attached to load intents which carries a long that
     * indicates the age of saved content which is still deemed acceptable (in
     * milliseconds).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Key for extra attached to expand intents which carries the ID of
     * the string array in resources containing file names.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Key for extra attached to expand intents which carries the ID of
     * the string array in resources containing titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Key for extra attached to expand intents which carries the ID of
     * the string array in resources containing descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Key for extra attached to expand intents which carries the ID of
     * the string array in resources containing track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Key for extra attached to expand intents which indicates whether the
     * playlist needs to be saved after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for extra attached to broadcast intents which carries status
     * information.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** Status of playlist operations */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current loader */
    private volatile Playlist.PlaylistLoader loader;

    /** Current expander */
    private volatile Playlist.PlaylistExpander expander;

    /** Broadcast manager for sending broadcasts */
    private LocalBroadcastManager broadcastManager;

    /** Static instance of current playlist shared with other components */
    private static Playlist currentPlaylist;

    /** Cancelled flag */
    private volatile boolean cancelled;

    /**
     * Writes the status to both the field and the preferences file. getStatus reads only the file,
     * so other components see a status only after this has run.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context The context in which the intent will be used.
     * @param playlistFileName The file name to load the playlist from.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 means any saved age is accepted. The one-day default in onHandleIntent
        // applies only when the extra is absent.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio460648_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    /** Status key in preferences */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Default constructor.
     */
    public Audio460648_PlaylistManager() {
        // The name given here labels the worker thread on which onHandleIntent runs.
        super("Audio460648_PlaylistManager");
    }

    /**
     * Get the playlist manager's action prefix.
     *
     * @return The playlist manager's action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Get the current status.
     *
     * @return The current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet. A stored string must be a
        // PlaylistStatus constant name, or Enum.valueOf throws IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist or
     * <code>NULL</code> if none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is currently being loaded.
     *
     * @return
     * <code>TRUE</code> if the saved status is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading because an expand builds the playlist that listeners are
        // waiting for.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving because an expand can end with a save when asked to.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save, because then the loader field holds the writer
        // created in savePlaylist.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);    // One day
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The result is broadcast only if no cancel arrived, the loader is not already
                    // in its loaded state, and no expander was cancelled. Anything else is
                    // reported as CANCELLED_LOADING.
                    if (!cancelled && ((this.loader == null || !this.loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            Intent sent = new Intent();
                            sent.setAction(Audio460648_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            sent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            sent.putExtra(Audio460648_PlaylistManager.EXTRA_FILENAME, fileName);
                            sent.putExtra(Audio460648_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(sent);
                        }
                        else {
                            Intent sent = new Intent();
                            sent.setAction(Audio460648_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            sent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, so listeners can tell why nothing was loaded.
                            sent.putExtra(Audio460648_PlaylistManager.EXTRA_STATUS, status.name());
                            sent.putExtra(Audio460648_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(sent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    // Returning here keeps a handled load from falling through to the error path
                    // below.
                    return;
                }
                // Reached only when the file name is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // swap it mid-expansion.
                final Playlist currentPlaylist = Audio460648_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.playlistId;
                    Playlist newPlaylist = null;
                    // All four resource IDs default to 0, which is not a valid resource ID, so
                    // getStringArray throws if any one is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so it reaches savePlaylist and ends
                    // as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The flag may already have been set by a CANCEL handled in onStartCommand
                    // before this intent was dequeued.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's arrays before
                                // the resource arrays are handed to withArrays.
                                expander.files = currentPlaylist.files;
                                expander.titles = currentPlaylist.titles;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                newPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, because onStartCommand or onDestroy can cancel the
                    // expander from another thread while build runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notifyExpanded receives the playlist as it was before expansion, while
                        // the broadcast carries the ID of the new one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent sent = new Intent();
                            sent.setAction(Audio460648_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            sent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            Audio460648_PlaylistManager.currentPlaylist = newPlaylist;
                            sent.putExtra(Audio460648_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                            broadcastManager.sendBroadcast(sent);
                        }
                        // The save runs after EXPANDED is broadcast. The status then moves on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expanding requires a playlist published earlier by a load or by
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared. A null playlist or a missing name
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Broadcast an error.
     *
     * @param playlistFileName The file name of the playlist being loaded, or
     * <code>NULL</code> if the error occurred during some other operation.
     * @param playlistId The ID of the playlist if the error
     * occurred while expanding the playlist, or
     * <code>NULL</code> if the error occurred during some other operation.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        // Reports the status field as it is now, so callers set the error status before calling
        // this.
        Intent sent = new Intent();
        sent.setAction(ACTION_ERROR);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtra(Audio460648_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            sent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            sent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(sent);
    }

    /**
     * Save preference.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus from another component sees the new
                // value as soon as this returns. Blocking here is on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a 'saved' event.
     */
    private void broadcastSaved(String playlistFileName) {
        Intent sent = new Intent();
        sent.setAction(ACTION_PLAYLIST_SAVED);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(sent);
    }

    /**
     * Save playlist.
     *
     * @param playlist The playlist to write to file.
     * @param fileName The name of the file to which to write the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Every path that does not finish the write ends with ERROR_SAVING and an error broadcast.
        // This includes a null playlist and a null or empty name.
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a later cancel or onDestroy acts on this writer
            // instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio460648_PlaylistManager.this, fileName);
                saved = true;
                // SAVED is set only after write returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Load playlist.
     *
     * @param fileName Name of the file in local storage from which the playlist
     * should be loaded.
     * @param maxAge Maximum age in milliseconds of saved data before we
     * consider it stale and call it invalid (less than or equal to 0 for
     * limitless).
     * @return The playlist loaded from the file, or
     * <code>NULL</code> if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from other
        // threads.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist result = null;
            // See whether we have data
            try {
                // Taken before load, so the time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: savedAt 1000 ms before now with maxAge 86400000 counts as FRESH. A
                    // savedAt later than now gives a negative age, which counts as STALE unless
                    // maxAge <= 0.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // result stays null on every path except this one, so the caller treats
                        // STALE, NOT_FOUND and errors alike as not loaded.
                        result = loader.readPlaylist(Audio460648_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent handles
        // intents one at a time. Handling CANCEL here lets it reach a load or expand that is still
        // running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true, so any later intents handled by this instance also see
                // it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent. CANCEL then reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460687_PlaylistManager extends IntentService {
    // Helper for sending local broadcasts
    private LocalBroadcastManager broadcaster;

    // The currently loaded playlist
    private static Playlist currentPlaylist;

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    // Current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current loader instance
    private volatile Playlist.PlaylistLoader loader;

    // The current builder instance
    private volatile Playlist.PlaylistExpander builder;

    public Audio460687_PlaylistManager() {
        super("Audio460687_PlaylistManager");
    }

    /* Create an Intent which will load a playlist */
    static Intent createLoadIntent(Context context, String filename) {
        /* Create an intent and supply the playlist filename as extra data */
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
            Audio460687_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is missing, on an IOException, when the loader reports cancelled
     * or failed, or when the playlist is too old. A cancelled result sets no status here, so the
     * caller's LOADING stays in place; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Initialize the loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        // Try to load and build the playlist
        Playlist playlist = null;
        try {
            // Taken before load runs, so the age is measured from loader.startTime to the start of
            // this call. For example, currentTime 5,000 and startTime 2,000 give an age of 3,000
            // ms.
            final long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = currentTime - loader.timestamp;
                // maxAge <= 0 accepts any age, even a negative one. Otherwise the age must fall
                // between 0 and maxAge inclusive, so a one-day maxAge of 86,400,000 accepts 3,000
                // ms.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist even if a cancel arrives afterwards. The
                    // static currentPlaylist is only replaced later, and only when nothing was
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else setStatus(PlaylistStatus.STALE);
            }
            else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException ignored) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // The playlist is null if loading failed, was cancelled or the playlist is stale
        return playlist;
    }

    /* Called from any context to retrieve the cached status value */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in saveStatus, or getStatus will always read UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460687.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. saveStatus only ever writes status.name().
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /* Called from any context to retrieve the action prefix */
    public static String getActionPrefix() {
        // Only the ACTION_ constants use this prefix. The EXTRA_ keys are built from a different
        // literal.
        return "com.mivorio.dev717264.app887919.Audio460687.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio460687_PlaylistManager.currentPlaylist = playlist;
    }

    /* Set up for sending local broadcasts */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* Cancel any threads we might have running */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed. A load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Make sure the intent is valid
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel that arrives while loading suppresses both the loaded and not-loaded
                // broadcasts. The builder check also sees an expander left over from an earlier
                // intent, because the fields outlive each intent.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (builder == null || !builder.isCancelled())) {
                    // Broadcast a playlist-loaded action
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Or broadcast a playlist-not-loaded action
                    else {
                        /* Create an intent which will be broadcast when the load has failed */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status can be NOT_FOUND, ERROR_LOADING or STALE.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the replacement of the static further down does not change the
            // playlist used in this pass.
            Playlist currentPlaylist = Audio460687_PlaylistManager.currentPlaylist;
            String playlistId = currentPlaylist != null ?
                    currentPlaylist.playlistId : null;
            if (currentPlaylist != null) {
                // The resource IDs default to 0, which is not a valid resource
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Save the playlist after expanding only if requested and the filename
                // is not empty
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // cancelled is never cleared in this class. Once a cancel arrives, every later
                // expand in the same service instance is reported as cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                    playlist = null;
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        builder = new Playlist.PlaylistExpander(currentPlaylist.playlistId,
                                currentPlaylist.name);
                        if (builder != null) {
                            // Each resource ID must name a string array. Resources.getStringArray
                            // throws Resources.NotFoundException for 0 or any other unknown ID.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder.storageDir = currentPlaylist.storageDir;
                            builder.sourceFolder = currentPlaylist.sourceFolder;
                            builder.cacheDir = currentPlaylist.cacheDir;
                            builder.extras = currentPlaylist.extras;
                            playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence. A playlist that was built is discarded if the
                // expander reports cancelled.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expanding. The static
                    // field is then replaced with the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio460687_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Save the playlist if so requested
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static currentPlaylist. If none is loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL_TASK.equals(action)) {
            // Does nothing; setting of the cancelled flag is done in the onStartCommand() override
        }
    }

    /**
     * Ends with exactly one outcome: SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast. A null playlist, a null or empty filename, and an IOException all lead to the
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean succeeded = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the loader field lets a cancel request reach it, and tells
            // onDestroy that a save is in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    succeeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /* Called from within this object to update the status value */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads status. Every setStatus call must
        // therefore come before the matching broadcast.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460687.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This runs on the main thread while onHandleIntent may be busy on the worker thread. That is
     * why cancelled, loader and builder are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If a cancel request arrives, set the cancelled flag. The onHandleIntent() override will
        // then react as appropriate to the current handler task, based on the cancelled flag
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_TASK.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();

                // Stop the service after processing the cancel request
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued. Later, onHandleIntent receives it and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* Called from any context to determine if the playlist manager is expanding */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, not a service field, so it works without a running
        // instance. It reports whatever status was last saved.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* Called from any context to determine if the playlist manager is loading or expanding */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* Called from any context to determine if the playlist manager is saving or expanding */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Playlist loaded result
    static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Playlist error broadcast containing the status and (when available) the attempted filename,
    // the expanding playlist ID, or both
    static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Load a playlist
    static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";

    // Save a playlist
    static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";

    // Expand the current playlist
    static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";

    // Cancel the current loader/expander instance
    static final String ACTION_CANCEL_TASK =
            getActionPrefix() + "action.CANCEL";

    // Playlist loaded or saved info...
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast receivers read these keys, so they must stay identical on both sides.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    // The maximum desired age of a playlist load
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Task control
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Resource IDs for expanding
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Key for storing playlist manager status
    static final String STATUS = "STATUS";

}

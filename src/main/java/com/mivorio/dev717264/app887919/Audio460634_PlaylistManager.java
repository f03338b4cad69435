/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through a PlaylistLoader and checks its age. Expanding builds a new
 * playlist from string-array resources around the static current playlist, and saving writes the
 * current playlist through a loader. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static status helpers can query progress from any
 * context. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander before the queued cancel intent reaches onHandleIntent.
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

/**
 * Operations to load, expand and save playlists.
 */
public class Audio460634_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand compare incoming actions against these exact strings, so
     * callers must send them unchanged.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * Extra keys are built from their own literal prefix rather than getPrefix(), so changing
     * getPrefix() leaves them as they are.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.STATUS";
    /**
     * Value in milliseconds; 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPAND =
            "com.mivorio.dev717264.app887919.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Persisting the status here lets readStatus answer from any ContextWrapper without a
     * reference to the running service instance.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev717264.app887919.Audio460634.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static and shared by every instance: successful load and expand replace it, and save reads
     * it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError sends this field's name, so setStatus has to run before any broadcastError
     * call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio460634_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio460634_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio460634_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;

    }

    /**
     * Returns the built playlist only when it loads and is young enough. Otherwise it returns null
     * and sets the status to STALE, NOT_FOUND or ERROR_LOADING, or leaves it unchanged when the
     * loader reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist builtPlaylist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before load, so the file's timestamp is measured against the start
                // of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed to load; a cancel leaves the status as it is
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return builtPlaylist;
                } else {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86400000 with a timestamp two days old gives age 172800000 >
                    // maxAge, so STALE; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        // Only this branch publishes a playlist, and AudioService is told before
                        // the caller broadcasts.
                        builtPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(builtPlaylist);
                        return builtPlaylist;
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only on the STALE, NOT_FOUND and ERROR_LOADING paths; the cancel and success
            // paths return earlier.
            setStatus(status);
        }
        return builtPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any loader is created, with
        // ERROR_SAVING broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so onDestroy leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        // create a loader with the playlist data.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A missing key yields UNKNOWN. valueOf needs the stored text to match an enum name, and
     * writeStatus always stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk by the time setStatus
                // returns.
                prefsEditor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFS_KEY_STATUS, newStatus);
    }

    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460634" + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio460634_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, and every broadcast method
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //don't cancel a save
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending()||loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day (86400000 ms) count as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel from onStartCommand during
                    // the load overrides any result with CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                bIntent.putExtra(EXTRA_FILENAME, filename);
                                bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                        }
                    } else {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers whether the cause was STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        // The status read here is the field set inside loadPlaylist, not that
                        // method's local variable.
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot is taken so the rest of this branch works on one playlist even
                // if the static one is replaced.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The id is kept so error broadcasts below can name the playlist being
                    // expanded.
                    String summary = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so with the flag true
                    // savePlaylist runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    // An earlier cancel stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the current playlist's details into the expander
                                final Playlist.PlaylistExpander ex = expander;
                                final Playlist p = currentPlaylist;
                                ex.title = p.title;
                                ex.subtitle = p.subtitle;
                                ex.description = p.description;
                                ex.files = p.files;

                                // The four arrays are passed in the same order their resource ids
                                // are read above.
                                playlist = ex.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, summary);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers are
                            // told, and before any save.
                            Audio460634_PlaylistManager.currentPlaylist = playlist;
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens on the same worker thread after EXPANDED is
                            // broadcast, so its status overwrites EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, summary);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so neither a filename
                    // nor an id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its inputs; invalid input then moves it
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //done in onStartCommand
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind only from this status name, so it reflects whatever
        // setStatus last stored.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
        // intent, so cancel flags are set here immediately.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel right away, before the intent reaches the worker thread
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is queued like any other and reaches the empty ACTION_CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

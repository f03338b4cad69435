/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences under the key "STATUS", so other
 * components can poll progress through the static readStatus helpers. A successful load or expand
 * stores the resulting Playlist in the static shared slot before broadcasting. Expand and save
 * both work on whatever that slot holds, so a load (or a setSharedPlaylist call) must come first.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the service and
 * marks the current loader and expander cancelled while the worker may still be busy.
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

public class Audio460802_PlaylistManager extends IntentService {
    /**
     * Action strings and broadcast names share this prefix; the preferences file name is used only
     * for the persisted status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460802.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460802.PlaylistManager";

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app process get them; each one carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Defines intent keys
    public static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
    /**
     * Extras read by ACTION_LOAD; a missing max age falls back to one day in onHandleIntent, while
     * zero or a negative value turns the age check off.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource ids of string arrays used by ACTION_EXPAND; each defaults to 0 when the extra is
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Set on outgoing broadcasts: STATUS holds a PlaylistStatus name and PLAYLIST_ID holds a
     * playlist id.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide playlist shared between service runs and other classes; written by
     * broadcastLoaded and broadcastExpanded and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    static Playlist getSharedPlaylist() {
        return currentPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio460802_PlaylistManager() {
        super("Audio460802_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been saved; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatus = wrapper.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (savedStatus != null && savedStatus.contains("STATUS")) {
            status = PlaylistStatus.valueOf(savedStatus.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory status and persists it, so readStatus in any component sees the same
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Builds an explicit ACTION_LOAD intent; a max age of 0 makes loadPlaylist accept the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460802_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file
     * passed the age test. Otherwise it returns null after recording STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status as it was if the loader was cancelled, so the caller can
     * report the cancel.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, loadFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp 3,600,000 ms before now
                    // give fileAge 3,600,000, which counts as fresh. A timestamp after now gives a
                    // negative age, which counts as stale unless maxAge is 0 or less.
                    if (maxAge <= 0L || (0L <= fileAge && fileAge <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. A null playlist or a null or empty
     * filename skips straight to ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String newFilename) {
        boolean success = false;
        if (playlistToSave != null && newFilename != null && !"".equals(newFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced while the status is SAVING, which keeps onDestroy from
            // cancelling this save.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, newFilename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(newFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
        }
    }

    // Broadcasts notification that playlist was loaded
    private void broadcastLoaded(String playlistFilename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending so receivers can fetch it with
        // getSharedPlaylist; the intent itself carries only the id.
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts notification that playlist was expanded
    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts notification that playlist could not be loaded
    private void broadcastNotLoaded(String loadFilename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds the status loadPlaylist recorded, such as STALE or NOT_FOUND, which tells
        // receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts notification that playlist was saved
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the current status name. The second argument, when non-null, goes out under
     * EXTRA_PLAYLIST_ID, and callers pass a playlist id there.
     */
    private void broadcastError(String filename, String expandedFilename) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedFilename != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedFilename);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences savedStatus = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (savedStatus != null) {
            SharedPreferences.Editor editor = savedStatus.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the matching
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every outcome path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the cancel action immediately, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker, so it flips
            // the flags of whichever loader or expander is in flight.
            if (ACTION_CANCEL.equals(action)) {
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
        // The superclass still queues the cancel intent; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loads and expansions that are pending or running
        // are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a save or
     * expand queued after a load sees the playlist that load shared.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlistToSave = null;
            String filename;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlistToSave = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over a result: even if loadPlaylist returned a
                    // playlist, a cancel seen here reports CANCELLED_LOADING and nothing is
                    // broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistToSave != null) {
                        broadcastLoaded(filename, playlistToSave);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the playlist left by an earlier load or expand; with none, it
                // ends in ERROR_EXPANDING and the error carries no id.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a missing one does not, so
                    // savePlaylist then receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        playlistToSave = null;
                        return;
                    } else {
                        playlistToSave = expandPlaylist(loadedPlaylist,
                                filesResId, titlesResId, descriptionsResId,
                                trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistToSave != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was expanded from, while
                        // receivers get the new one through the shared slot.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        broadcastExpanded(playlistToSave);
                        // Saving starts only after EXPANDED is broadcast, so the status then moves
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToSave, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently shared, which is null if none has been
                // loaded yet and then leads to ERROR_SAVING.
                playlistToSave = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Builds a new playlist with the old id and name, copies the title, author, description and
     * image URL across, and passes the four resource string arrays to the expander. Returns null
     * when getResources returns null.
     */
    private Playlist expandPlaylist(final Playlist oldPlaylist, final int filesResId,
            int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist newPlaylist = null;
        final Resources resources = getResources();
        if (resources != null) {
            // Storing the expander in the field lets onStartCommand and onDestroy cancel it during
            // expansion.
            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
            if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.title = oldPlaylist.title;
                expander.author = oldPlaylist.author;
                expander.description = oldPlaylist.description;
                expander.imageUrl = oldPlaylist.imageUrl;
                newPlaylist = expander.expand(files, titles,
                        descriptions, trackTypes).build();
            }
        }
        return newPlaylist;
    }
}

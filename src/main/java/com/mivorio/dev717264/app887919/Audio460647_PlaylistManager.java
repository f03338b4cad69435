/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, chosen by the action of each incoming intent. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so the static query methods can report progress without a
 * service instance. Results go out as local broadcasts, and the most recent loaded or expanded
 * playlist is shared through a static field that the expand and save actions read back. Cancel
 * intents are intercepted in onStartCommand, which flags the current loader and expander; the
 * worker checks those flags after each load or expand.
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

public class Audio460647_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel intent in onStartCommand; the load and expand branches check it after their
     * own work.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load or save, so onStartCommand and onDestroy always reach the loader of
     * the current operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across service instances; written after a successful load or expand and by
     * setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;

    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day (86400000 ms); createLoadIntent
     * passes 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    /**
     * Receivers of the local broadcasts below match on these action strings.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    /**
     * The status is stored in this preferences file as the enum name under SHARED_PREFS_STATUS.
     */
    private static final String sharedPreferencesName = "com.mivorio.dev717264.app887919.Audio460647.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * The string names the worker thread; status stays UNKNOWN until the first setStatus call.
     */
    public Audio460647_PlaylistManager() {
        super("Audio460647_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 accepts a file of any age,
     * because loadPlaylist only tests staleness when the limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent res = new Intent(ACTION_LOAD, null, context, Audio460647_PlaylistManager.class);
        res.putExtra(EXTRA_FILENAME, filename);
        res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return res;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or the loader failed, and status
     * is set for each of those cases. If the loader reports cancelled, null is returned and status
     * is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist res = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                long dtStart = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()
                        && !this.loader.hasFailed()) {

                    // Age is measured from the moment before the load began: a timestamp 1000 ms
                    // older than dtStart with a one-day limit gives 1000, which is fresh. A
                    // timestamp later than dtStart gives a negative age and is also treated as
                    // stale.
                    long ageMilliSecs = dtStart - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        res = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(res);
                    }

                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Reads the persisted status, so it needs only a context and returns UNKNOWN if nothing was
     * stored yet. valueOf throws IllegalArgumentException if the stored string is not an enum
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS)) {
            res = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return res;
    }

    /**
     * ACTION_PREFIX equals this value followed by "action".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the loader and ends in ERROR_SAVING with
     * an error broadcast. Otherwise the playlist is wrapped in a new loader that replaces
     * this.loader. Because status is SAVING during the write, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = true;

        if (pl != null && filename != null && !"".equals(filename)) {
            // save playlist
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(pl);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                if (success) {
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Keeps the field and the stored copy in step; every status change in the service goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // set filename
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called right after this returns sees
                // the new value; it blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The current status goes in the broadcast so receivers can tell which failure or cancellation
     * it was. Filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // set status
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        // set filename
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        // set playlistId
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These queries read the stored status, so they reflect the last step taken even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can assume it is set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so an interrupted destroy does not
        // flag the loader that holds the playlist being written. The expander is cancelled
        // whatever the status.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and returns without
                // sending a loaded or not-loaded broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Covers a cancel that arrived during the load, whether seen through the flag or
                // the loader's state. A playlist that did load is then discarded as
                // CANCELLED_LOADING.
                if (!this.cancelled
                        && (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        // create and send broadcast
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // set playlist;
                            loadedPlaylist = playlist;
                            // set filename
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // set playlistId
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // set status
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        // set filename
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expands the current loadedPlaylist using four parallel string-array resources
                // named by ID extras. A missing ID extra reads as 0, which is not a valid resource
                // ID.
                this.setStatus(PlaylistStatus.EXPANDING);
                // expand the currently loaded playlist
                Playlist filelistPlaylist = loadedPlaylist;
                if (filelistPlaylist != null) {

                    String filelistPlaylistId = filelistPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test, so a requested save then reaches
                    // savePlaylist with null and ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // A cancel that arrived before expansion began stops here, before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, filelistPlaylist.id);
                        return;
                    }
                    else if (filelistPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // expand filelistPlaylist
                            this.expander = new Playlist.PlaylistExpander(filelistPlaylist.id, filelistPlaylist.name);
                            if (this.expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = filelistPlaylist.author;
                                expander.imageUrl = filelistPlaylist.imageUrl;
                                expander.description = filelistPlaylist.description;
                                expander.link = filelistPlaylist.link;
                                // The four arrays are handed over together in the order files,
                                // titles, descriptions and track types.
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion reports CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // set filelistPlaylist in AudioService
                            AudioService.onPlaylistExpanded(filelistPlaylist);
                            // create and send broadcast
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // set playlist;
                                loadedPlaylist = playlist;
                                // set playlistId
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            // save expanded playlist if requested to do so
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so status moves on
                                // to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, filelistPlaylistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, filelistPlaylistId);
                    }

                }
                else {
                    // No playlist has been loaded, so there is nothing to expand and no ID to
                    // report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded, savePlaylist receives null and records
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;

                // save playlist
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels a loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Background service that loads, expands and saves a single playlist and reports each outcome as a
 * local broadcast. It handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Loading reads a stored playlist through a PlaylistLoader and rejects it if it is older than a
 * maximum age. Expanding builds a new playlist from four string-array resources with a
 * PlaylistExpander, keeps the current playback state, and can save the result afterwards. EXPAND
 * and SAVE work on the playlist held in a static field, so one must already be loaded or installed
 * with setLoadedPlaylist. Each step writes a PlaylistStatus to a field and to shared preferences,
 * where the static isLoading, isSaving and isExpanding queries read it, and CANCEL is acted on in
 * onStartCommand so it can reach a job that is already running.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460730_PlaylistManager extends IntentService {
    public Audio460730_PlaylistManager() {
        super("Audio460730_PlaylistManager");
    }

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    static final String PREFS = "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager";

    // Key under which the current status is stored in the preferences
    static final String STATUS_KEY = "STATUS";

    /**
     * Works out to 86,400,000 ms and is the maximum age used when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;   // 24 * 60 minutes * 60 seconds * 1000 millisecs

    // Actions
    private static final String ACTION_LOAD =
            "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.action.CANCEL";

    // Extra names
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev717264.app887919.PlaylistManager.";

    /**
     * Carries the PlaylistStatus name, as last set by setStatus, in NOT_LOADED and ERROR
     * broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras hold the string-array resource ids that EXPAND reads; a missing one
     * reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the EXPAND intent's filename is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast Actions
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.broadcast.";

    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, EXPANDED
     * the new playlist id, SAVED the filename, and ERROR the status plus whichever of filename and
     * id is known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Returns the stem shared by the action and broadcast names, without the "action." or
     * "broadcast." part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460730.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so any component holding a
     * ContextWrapper can call it. EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Installs the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader store;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND set it, and EXPAND, SAVE
     * and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set in onCreate. Every broadcast goes through it, so only receivers in this app's process
     * get them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent that will trigger the service to load a playlist.
     *
     * @param context - to create the intent from.
     * @param filename - the file to load the playlist from.
     * @return - The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460730_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns the age check off in loadPlaylist, whereas leaving the extra out
        // would give the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0: no maximum age
        return intent;
    }

    /**
     * Updates both the in-memory status, which the broadcasts attach, and the persisted copy that
     * the static is* queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string must be a PlaylistStatus constant
     * name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String s = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // runs or broadcasts.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless the status is
        // SAVING, which leaves a save in progress untouched.
        if ((status != PlaylistStatus.SAVING) &&
                ((store != null) && (store.isPending() || store.isRunning()))) {
            store.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one at a time, so CANCEL is acted on here
        // on the main thread to reach the job already running. It is still passed to super and
        // queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // An empty or null filename fails at once. Otherwise a cancel seen during the load
                // wins over any result, a null playlist reports NOT_LOADED, and a loaded playlist
                // is stored and announced.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day. createLoadIntent passes 0 to turn the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checks the shared flag and both workers, since a cancel may reach any of
                    // them while loadPlaylist is blocked.
                    final boolean loadCancelled = cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled());
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist() left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers can fetch it
                            // through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Without a static playlist, EXPAND ends in ERROR_EXPANDING and sends an error
                // broadcast with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;

                boolean saveAfter = false;
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String filename = "";
                Playlist expanded = null;

                if (playlist != null) {
                    final String  playlistId = playlist.id;

                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Playback state is copied from the current playlist, so the expanded
                            // one keeps its index, shuffle mode, position and repeat mode.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.currentIndex = playlist.getCurrentIndex();
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.position = playlist.position;
                                expander.repeatMode = playlist.repeatMode;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancel flag is checked first, so a cancel during expand()
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast. savePlaylist then moves the status on
                        // to SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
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
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds. A null playlist or an empty or null
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename - the filename to load the playlist from.
     * @param maxAgeMillis - the maximum age of the stored playlist, 0 for no limit.
     * @return - the playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is kept in the store field so onStartCommand and onDestroy can cancel it
        // while load() blocks.
        store = new PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long millisecs = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long interval = millisecs - store.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a stored timestamp 172,800,000 ms
                    // earlier, the interval exceeds the limit and the status becomes STALE. A
                    // negative interval, meaning a timestamp later than now, is also stale, and
                    // maxAgeMillis 0 skips the check.
                    boolean tooOld = (maxAgeMillis > 0) && ((interval < 0) || (interval > maxAgeMillis));
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is read and passed to AudioService. A stale one
                        // stays unread, and null is returned.
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, separate from other I/O failures,
                // which become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces store with a loader wrapping the playlist. While the status is SAVING,
            // onDestroy does not cancel it.
            store = new PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The current status name is always attached, but filename and playlist id only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}

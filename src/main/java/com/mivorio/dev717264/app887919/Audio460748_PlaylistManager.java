/*
 * Runs playlist load, save and expand requests as intents handled one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static getters without binding to the service. A static currentPlaylist holds the
 * last loaded or expanded playlist and is the input for save and expand, so a load or
 * setCurrentPlaylist must come first. Cancel requests arrive on the main thread through
 * onStartCommand and reach the running loader or expander through volatile fields.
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

public class Audio460748_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; the extra keys use a separate prefix without the
     * Audio460748 segment.
     */
    private static final String mPrefix = "com.mivorio.dev717264.app887919.Audio460748.PlaylistManager.";

    private static final String ACTION_LOAD = mPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = mPrefix + "action.EXPAND";
    private static final String ACTION_CANCEL = mPrefix + "action.CANCEL";
    private static final String ACTION_SAVE = mPrefix + "action.SAVE";

    private static final String NOTIFY_PLAYLIST_LOADED = mPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String NOTIFY_PLAYLIST_NOT_LOADED = mPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String NOTIFY_PLAYLIST_EXPANDED = mPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String NOTIFY_PLAYLIST_SAVED = mPrefix + "broadcast.PLAYLIST_SAVED";

    private static final String NOTIFY_ERROR = mPrefix + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus persists the status name, read back by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel request and read by the worker; it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last persisted status and supplies EXTRA_STATUS in outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader the last load or save created, so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio460748_PlaylistManager() {
        super("Audio460748_PlaylistManager");
    }

    public static String getPrefix() {
        return mPrefix;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
     * into the enum, which relies on it being a constant name as storeStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the last stored status
        SharedPreferences p = contextWrapper.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460748.PlaylistManager", Context.MODE_PRIVATE);

        if (p != null) {
            if (p.contains(PREF_STATUS)) {
                String statusString = p.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading because an expand may run into a save; isSaving treats it the
     * same way.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio460748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load playlist
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader is created each call and published through the volatile field before load
        // starts, so a cancel can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Skip if cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 (24 h), a timestamp 90,000,000 ms old gives
                    // STALE and a null result. A timestamp in the future (age < 0) is also stale.
                    // On cancel no status is set here.
                    long age = now - loader.timestamp;
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh, uncancelled, successful load is read into a Playlist;
                        // every other path returns null.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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

    // Save playlist to file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a save before any load, and a null or empty filename both
        // end as ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader built around the playlist replaces the field; while status is SAVING,
            // onDestroy leaves it running.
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
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Stop if null or no action
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // Load playlist if required
        if (action != null) {
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Ignore status if cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Notify
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(NOTIFY_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store as cache
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Failure to load so let receiver deal with it
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) so the receiver can tell the cases apart.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load or expand cached, or what setCurrentPlaylist
                // stored; savePlaylist sets SAVING again before writing.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand current playlist from resources and optionally save it
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the shared static, so a concurrent setCurrentPlaylist cannot
                // change the base in the middle of the request.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = basePlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing; all four arrays
                    // are passed to the expander together.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with no filename extra, "".equals(null) is false, so
                    // saveAfterExpanding follows the flag alone; savePlaylist then rejects the
                    // null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion starts ends the request at once,
                    // without building an expander.
                    if (cancelled) {
                        // Ignore status if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist
                            != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Published through the volatile field before expand runs, so
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res
                                        .getStringArray(trackTypesResId);

                                // Carry over the base playlist's details
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.album = basePlaylist.album;
                                expander.genre = basePlaylist.genre;

                                // The expander receives the four arrays and build() produces the
                                // playlist that is later cached and optionally saved.
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypeStrings
                                ).build();
                            }
                        }
                    }

                    // Ignore status if cancelled
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Given the base playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlist != null) {
                            // Notify
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(NOTIFY_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store as cache
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(expandedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see the expansion before
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Unable to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No base playlist exists, so neither a filename nor an id can be attached.
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop loading
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop expanding
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, which is why the
        // cancel signals go through volatile fields.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    // Stop loading
                    if (loader != null
                    ) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    // Stop expanding
                    if (expander != null) {
                        expander.cancel();
                    }
                    // Stop the service
                    stopSelf();
                }
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds outgoing broadcasts; the stored copy serves the static getters.
     */
    private void setStatus(PlaylistStatus status) {
        // Store status
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460748.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that usually follows.
                e.commit();
            }
        }
    }

    /**
     * Sent only after status has become SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent
                .setAction(NOTIFY_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Reads the status field, so it is called right after setStatus on every path; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(NOTIFY_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}

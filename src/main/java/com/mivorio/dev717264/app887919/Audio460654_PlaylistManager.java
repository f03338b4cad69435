/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome
 * through local broadcasts. Callers send action intents (createLoadIntent builds the load one),
 * and onHandleIntent dispatches on the action: loading and saving go through
 * Playlist.PlaylistLoader, and expansion fills Playlist.PlaylistExpander from string-array
 * resources. Progress is recorded as a PlaylistStatus both in a field and in private shared
 * preferences, so the static is… helpers can query it from any Context. The loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE need to be filled first, by a LOAD or
 * setCurrentPlaylist. A cancel intent, handled on the main thread in onStartCommand, flags the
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

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * arrival order, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio460654_PlaylistManager extends IntentService {
    /**
     * Private preferences file in which setStatus stores the latest status name under PREF_STATUS
     * for readStatus to pick up.
     */
    private static final String PREFS = "com.mivorio.dev717264.app887919.Audio460654.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX =
          "com.mivorio.dev717264.app887919.Audio460654.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys carry their own prefix, different from ACTION_PREFIX, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent updates them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460654_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets 86400000 ms, one day, as the default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable or cancelled,
     * leaving the reason in status. On cancellation no status is set here, so the cancellation
     * check in onHandleIntent decides what is reported.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        PlaylistStatus s = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before the load keeps the time spent loading out of delta.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a non-positive max age accepts a playlist of any age
                    long delta = t - loader.timestamp;
                    // With maxAgeMillis 86400000 and a playlist stamped 90000000 ms before t,
                    // delta exceeds the limit, so STALE is set and null returned; a negative delta
                    // means the stamp lies after t and is treated as stale too.
                    if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }
                    p = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(p);
                }
                else if (!loader.isCancelled()) {
                    s = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e1) {
                // The FileNotFoundException clause comes before the IOException one because it is
                // a subclass; in the other order a missing file would be reported as
                // ERROR_LOADING.
                s = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e2) {
                e2.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            }
            if (s != null) {
                setStatus(s);
            }
        }
        return p;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN if none was stored yet; a stored
     * name matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(name);
            }
        }
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes p through a loader that wraps it, ending in SAVED plus a saved broadcast, or
     * ERROR_SAVING plus an error broadcast; a null playlist or a null or empty filename fails
     * before any writing.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced so that an onDestroy during the save leaves
        // this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step; broadcastError and the not-loaded broadcast read
     * the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        saveStatus(PREF_STATUS, ps);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus ps) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, ps.name());
                // commit writes synchronously, so the status is persisted before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, such as CANCELLED_LOADING or ERROR_SAVING; the filename
        // and playlist id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public Audio460654_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio460654_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled, and
        // a pending or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // mark the running loader as cancelled
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // the request as soon as it starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // A cancel from onStartCommand can arrive while loadPlaylist runs; it is caught here
            // through the flag or the loader or expander state and reported as CANCELLED_LOADING
            // instead of a loaded or not-loaded result.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Success stores the playlist as current and broadcasts its filename and id; failure
            // broadcasts the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
            if (p != null) {
                Intent ibroadcast = new Intent();
                ibroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                ibroadcast.putExtra(EXTRA_FILENAME, filename);
                ibroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                localBroadcastManager.sendBroadcast(ibroadcast);
            }
            else {
                Intent ibroadcast = new Intent();
                ibroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                ibroadcast.putExtra(EXTRA_STATUS, status.name());
                ibroadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(ibroadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on whatever playlist LOAD or setCurrentPlaylist last stored.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = p.id;
            Playlist expanded = null;
            // Each resource id defaults to 0 when absent; callers must supply all four, because 0
            // names no resource and getStringArray would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off; a null filename with the flag set still
            // reaches savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Catches a cancel that arrived before the expander was created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                expanded = null;
                return;
            }
            else if (p != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(typesResId);
                        // The source playlist's title, description, image URL and genre carry over
                        // to the expanded playlist.
                        expander.title = p.title;
                        expander.description = p.description;
                        expander.imageUrl = p.imageUrl;
                        expander.genre = p.genre;
                        expanded = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel during expand is reported as CANCELLED_EXPANDING even when build returned a
            // playlist.
            if (expander != null) {
                if (expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                
                Intent ibroadcast = new Intent();
                ibroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the expanded playlist.
                currentPlaylist = expanded;
                ibroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                localBroadcastManager.sendBroadcast(ibroadcast);
                // The save runs on the same worker thread, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and a null currentPlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy cancels any pending or running expander, and
                // the loader too unless a save is in progress.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to be queued; if it reaches onHandleIntent,
        // ACTION_CANCEL matches no branch there and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

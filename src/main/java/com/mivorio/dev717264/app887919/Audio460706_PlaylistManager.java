/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The loaded or expanded playlist lives in a static
 * field that other code reads and replaces through the package-level accessors, and an EXPAND
 * request works only on whatever that field holds, so a load or a set must come first. Every
 * status change is written to private SharedPreferences, which lets the static helpers answer from
 * any context without a service instance. A CANCEL request is handled on the main thread in
 * onStartCommand, where it flags the worker and cancels the loader and expander that the worker
 * checks after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460706_PlaylistManager extends IntentService {
    /**
     * Last status set by the worker; volatile because onDestroy reads it on the main thread, and
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL request on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-flight worker objects kept in fields so the main-thread cancel paths can reach them;
     * savePlaylist reuses the loader field for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio460706_PlaylistManager() {
        super("Audio460706_PlaylistManager");
    }

    public static String getPrefsName() {
        return "com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio460706_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored name goes through valueOf,
     * which throws IllegalArgumentException for a string that names no constant (putStatusPref
     * only ever writes constant names).
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                savedStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return savedStatus;
    }

    /**
     * Each helper reads the preference afresh, so two calls can see different statuses while the
     * worker is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAge is positive; an intent lacking this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.action.LOAD",
                null, context,
                Audio460706_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the given playlist file, unless it is older than maxAge (when maxAge is
     * positive). Returns null if the file is stale, missing or can't be read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader for each request, published in the field before loading so a CANCEL
        // arriving mid-load can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so age is measured from when the request started, not from
                // after the file was read.
                long startTime = System.currentTimeMillis();


                loader.load(this, filename);

                // If the loader was cancelled while opening, null is returned and the status
                // stays LOADING. If it failed, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: startTime 1,000,000 and timestamp 900,000 give an age of 100,000
                    // ms, which is fresh under the one-day default; a timestamp of 1,100,000 gives
                    // -100,000 and counts as stale.
                    long age = (startTime - loader.timestamp);

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // If the file is too old (or it has a
                        // modification date in the future),
                        // don't load it.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns, so it hears of the
                        // playlist before the PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone; an active
        // expander is cancelled in every case.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect even while
        // an earlier request is still inside onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, used when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any of three sources wins over the load result, even if
                    // loadPlaylist already set FRESH.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            if (currentPlaylist != null) {
                                Intent loadBroadcastIntent = new Intent();
                                loadBroadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadBroadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                                loadBroadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                                broadcastManager.sendBroadcast(loadBroadcastIntent);
                            }
                        } else {
                            // A null playlist here keeps whatever status loadPlaylist left (STALE,
                            // NOT_FOUND or ERROR_LOADING), which goes into a not-loaded broadcast
                            // rather than the ERROR one.
                            final String failureAction = "com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(failureAction);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null) {
                    // Captured now because currentPlaylist is replaced by the expanded playlist
                    // further down.
                    String playlistId = currentPlaylist.id;

                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that names no resource.
                    int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; with the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveThePlaylist = (!"".equals(filename)) &&
                            (intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expanded = null;
                    // A cancel that arrived before expansion started ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's own fields to the expander.
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so output from a cancelled expander is discarded
                    // even if expand returned one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called while currentPlaylist still refers to the playlist from before
                        // expansion; the swap to the expanded one happens just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);

                        }

                        // Saving runs after the expanded broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveThePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Only a successful save returns early; a null playlist, a missing filename or an IOException
     * all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Overwrites the loader field, and the SAVING status keeps onDestroy from cancelling
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set playlist manager service status and save it as a preference
     * so that it can be read through the static status helpers.
     *
     * @param newStatus The playlist manager status to be set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preference so the in-memory status and the value read by the
        // static helpers agree once this returns.
        this.status = newStatus;
        putStatusPref("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent loadBroadcastIntent = new Intent();
        loadBroadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.broadcast.PLAYLIST_SAVED");
        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadBroadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadBroadcastIntent);
    }

    private void putStatusPref(String key, PlaylistStatus newValue) {
        SharedPreferences.Editor prefEditor = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, newValue.name());
                // commit writes synchronously, so a helper called right afterwards on another
                // thread already sees the new value; its boolean result is ignored.
                prefEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status before
     * calling; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent failureBroadcastIntent = new Intent();
        failureBroadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460706.PlaylistManager.broadcast.ERROR");
        failureBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureBroadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            failureBroadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            failureBroadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(failureBroadcastIntent);
    }
}

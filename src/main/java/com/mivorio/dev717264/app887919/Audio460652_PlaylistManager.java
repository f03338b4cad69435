/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step writes
 * its PlaylistStatus both to a field and to SharedPreferences, so other components can query
 * progress through the static helpers without holding this service. The playlist held in the
 * static sLoadedPlaylist is what a load produces and what expand and save later read, so a load
 * has to run first. Cancel requests are handled in onStartCommand on the main thread, where they
 * can reach work already running.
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

public class Audio460652_PlaylistManager extends IntentService {

    /**
     * Acted on in onStartCommand; when the queued copy later reaches onHandleIntent, it does
     * nothing there.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of zero or less turns the age check off; when the extra is missing, onHandleIntent
     * uses 86400000 ms, which is 24 * 60 * 60 * 1000, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Also used as the SharedPreferences file name that holds the persisted status.
     */
    public static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460652.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance; it is replaced after a successful load or
     * expand.
     */
    private static Playlist sLoadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save; onDestroy and a cancel request reach in-flight work
     * only through this reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio460652_PlaylistManager() {
        super("Audio460652_PlaylistManager");
    }

    public static String keyPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio460652_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the load fails or is
     * cancelled; on cancellation it leaves status as LOADING so the caller can set
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filepath, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the time the load takes does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filepath);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 with a timestamp 1000 ms before now gives age
                    // 1000, so it is FRESH; a timestamp after now gives a negative age, so it is
                    // STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the persisted value, so it works from any component; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name, but putStatus only
     * writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            return PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    static Playlist getLoadedPlaylist() {
        return sLoadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        sLoadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a save in progress is left to
        // finish; only a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // stop the running load or save
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals wins over a result, even if a playlist was read
                // before the cancel arrived.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        sLoadedPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING, since
                    // a null playlist alone does not tell them apart.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = sLoadedPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpanding;
                    Playlist newPlaylist;
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied; the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag and a non-empty filename; a null
                    // filename still sets the flag, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename2) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the folders and sort order from the current
                            // playlist, so the expanded playlist keeps the same layout.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.mainFolder = playlist.mainFolder;
                                expander.extraFolder = playlist.extraFolder;
                                expander.sourceFolder = playlist.sourceFolder;
                                expander.sortOrder = playlist.sortOrder;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // Checked after expand returns because a cancel can arrive from the main
                    // thread while expansion runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion; sLoadedPlaylist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent3.addCategory(Intent.CATEGORY_DEFAULT);
                            sLoadedPlaylist = newPlaylist;
                            intent3.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent3);
                        }
                        // The save runs on this same worker thread, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING before the next queued intent starts.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sLoadedPlaylist currently holds; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(sLoadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // Cancel was already handled in onStartCommand, so the queued copy that lands here
                // changes nothing.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Shared by ACTION_SAVE and save-after-expanding; it rejects a null playlist and a null or
     * empty filename before touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field, so a cancel request sent during a save still marks this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the persisted copy together, so the broadcasts and readStatus agree.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        putStatus(STATUS_KEY, aStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees this status
                // before the worker moves on.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Copies the current status into the broadcast, so setStatus must be called before this
     * method.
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
     * Runs on the main thread before super queues the intent, so a cancel reaches the running
     * loader or expander at once instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist loading, expanding and saving as queued work on a single background thread, with
 * each job picked by the intent's action and its input read from the intent's extras. The playlist
 * being worked on is held in a static field that outlives service instances, so a load or
 * setLoadedPlaylist must come before an expand or save has anything to act on. Every status change
 * is written to private shared preferences, which lets other components poll progress through the
 * static is* helpers without binding. Cancel intents are caught on the main thread in
 * onStartCommand and stop the loader or expander that the worker is running at that moment.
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
 * Handles actions that load, expand and save a playlist. The work runs on the
 * IntentService worker thread; the current status is kept in shared preferences
 * and results are reported through local broadcasts.
 */
public class Audio460641_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Set by setLoadedPlaylist and by the loaded and expanded broadcasts, and read by the expand
     * and save branches; because it is static it is shared by every instance and survives the
     * service being destroyed.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it, and both
     * broadcastPlaylistNotLoaded and broadcastError copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and checked by the load and expand branches on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio460641_PlaylistManager() {
        super("Audio460641_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, because its age test
     * passes whenever maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN when no status has been stored; the stored string always comes from
     * PlaylistStatus.name() in writeStatusPref, so valueOf can map it back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains(STATUS_PREF))
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so the answer is the same from any
     * component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean isLoadingOrExpanding;

        status = readStatus(contextWrapper);
        isLoadingOrExpanding = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean isSavingOrExpanding;

        status = readStatus(contextWrapper);
        isSavingOrExpanding = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean isExpanding;

        status = readStatus(contextWrapper);
        isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while the status is SAVING, so a save in progress is not
        // interrupted here; a loader or expander that is still running or pending is cancelled so
        // the worker can stop early.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns at once on a null intent, so the status is left unchanged.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the limit is one day (60*60*24*1000 = 86,400,000 ms);
            // createLoadIntent always supplies 0, which means no limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns because a cancel can arrive on the main thread while
            // loader.load is running; the CANCELLED_LOADING status replaces whatever loadPlaylist
            // set.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            }
            else {
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Copied to a local so the rest of this branch keeps using one playlist even if the
            // static field is reassigned meanwhile.
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each id defaults to 0 when its extra is missing; getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is skipped for an empty filename; a null filename still passes this test,
                // and savePlaylist then reports ERROR_SAVING for it.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander is stored in the field before expanding, so a cancel
                        // intent can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.sourceFolder = playlist.sourceFolder;
                            expander.author = playlist.author;
                            expander.defaultTrackName = playlist.defaultTrackName;
                            expander.imageUrl = playlist.imageUrl;
                            // The four arrays are passed side by side to expand, and build
                            // produces a new playlist; the original keeps its own state.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that landed during expand is reported as CANCELLED_EXPANDING, even when
                // build returned a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expanding, while the
                    // broadcast that follows swaps loadedPlaylist for the expanded one; only after
                    // that is the expanded playlist saved, if saving was asked for.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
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
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds right now, which may be an expanded playlist;
            // when it is null, savePlaylist reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker's queue, so a
        // cancel acts at once instead of waiting behind the job it is meant to stop.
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
                stopSelf();
            }
        }
        // The cancel intent is still handed to super, so it is queued like any other and reaches
        // onHandleIntent's empty cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file, and the status
     * tells these apart. The time is read before load, so the age is measured from when loading
     * began. For example, with a limit of 86,400,000 and a file timestamp two hours before that
     * moment, ageMillis is 7,200,000 and the playlist is FRESH; a timestamp in the future gives a
     * negative age, which counts as STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load leaves the status at LOADING here; onHandleIntent then sees the
            // cancelled loader and sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long ageMillis = nowMillis - loader.timestamp;
            if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                // The playlist is read only after the age test passes, so a stale file is never
                // turned into a playlist.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                // Tried to load file but it is too old
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Builds a loader around the playlist and stores it in the loader field, where a cancel intent
     * can still mark it CANCELLED, although onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference always hold the
     * same value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatusPref(STATUS_PREF, status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status before the broadcast that follows it goes out.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast is sent, so receivers that call
            // getLoadedPlaylist get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart, since all three reach this
        // method with a null playlist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one, so a later save intent writes
            // the expanded playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every call site sets the status just before calling this, so EXTRA_STATUS names the failure;
     * the filename and id extras are added only when they are not null, and receivers must allow
     * for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}

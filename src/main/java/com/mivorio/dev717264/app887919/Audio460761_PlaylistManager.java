/*
 * Runs playlist work on the IntentService worker thread, one request intent at a time: loading a
 * playlist from a file, expanding the current playlist from string-array resources, and saving it.
 * Each step records a PlaylistStatus in a field and in a private SharedPreferences file, so the
 * static is* helpers can report progress from any ContextWrapper without binding to the service.
 * Outcomes go out as LocalBroadcastManager broadcasts carrying the filename, playlist id or status
 * name. The loaded or expanded playlist is held in a static field that expand and save read, so a
 * load or setCurrentPlaylist must come before them. Cancel requests are caught in onStartCommand
 * on the main thread and reach the running loader or expander through volatile fields.
 */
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

public class Audio460761_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the status; getPrefix builds its key prefix from
     * the same string.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent the load accepts files up to one day old, and zero or a negative
     * value accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can tell NOT_FOUND,
     * STALE and the error states apart.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Mirrors the last value passed to setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so it refers to the most recent operation; the main thread
     * sets its state to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only from onStartCommand on a cancel intent; nothing in this class clears it, so later
     * loads and expansions on the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives each service instance; load and expand replace it and save
     * reads it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component using the
     * app's preferences; EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus actual = readStatus(cw);
        return PlaylistStatus.LOADING.equals(actual) || PlaylistStatus.EXPANDING.equals(actual);
    }

    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus actual = readStatus(cw);
        return PlaylistStatus.EXPANDING.equals(actual);
    }

    /**
     * EXPANDING counts as saving too, since an expansion may end with a save when the intent asks
     * for one.
     */
    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus actual = readStatus(cw);
        return PlaylistStatus.SAVING.equals(actual) || PlaylistStatus.EXPANDING.equals(actual);
    }

    /**
     * Returns the preferences name plus a trailing dot, for callers building keys in the same
     * namespace.
     */
    public static String getPrefix(){
        return PREFS_NAME + ".";
    }

    /**
     * Creates an IntentService.
     */
    public Audio460761_PlaylistManager() {
        super("Audio460761_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would see the cancel only after the queued request finishes; the intent
        // still goes to super, so it is queued and later ignored.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy; only loads and expansions are
        // cancelled.
        if (!PlaylistStatus.SAVING.equals(status)) {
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
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename fails before any loader exists, so the error broadcast has
            // no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns, so a cancel that lands mid-load overwrites
            // whatever status loading set, even FRESH.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
            if (playlist == null) {
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            }
            if (playlist != null) {
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
                // the new playlist.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(i);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String sourceItemId = currentPlaylist.id;
                    // Each id defaults to 0 when absent; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int contentTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only with the flag set and a filename other than empty; a null filename
                    // passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Copies the current playlist's metadata onto a fresh expander so the
                            // built playlist keeps its name, description, image, subtitle and
                            // extras.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] contentTypes = res.getStringArray(contentTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.subtitle = currentPlaylist.subtitle;
                                expander.extras = currentPlaylist.extras;
                                playlist = expander.expand(files, titles, descriptions, contentTypes).build();
                            }
                        }
                    }
                    // Tested after expand returns, so a cancel from onStartCommand wins over a
                    // playlist that was already built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceItemId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Here currentPlaylist is the local copy taken before expansion, so
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigns the static field, replacing the source playlist with the
                            // expanded one for later saves.
                            this.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast, so receivers hear EXPANDED first and
                        // then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceItemId);
                    }
                } else {
                    // No playlist is current, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever playlist is current; if none has been loaded, savePlaylist
                    // reports ERROR_SAVING.
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // cancellation is handled in onStartCommand
                    }
                }
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while status is SAVING, so onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // An IOException from the write turns into ERROR_SAVING plus an error broadcast with
            // the filename; other exceptions are not caught here.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the file's age is measured against when the load
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: with the default limit of 86,400,000 ms and a file stamped
                    // 90,000,000 ms before now, fileAge exceeds the limit and the result is STALE;
                    // a timestamp later than now gives a negative age, also STALE.
                    if (maxAgeMillis <= 0L || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persisted on each change so readStatus in other components sees the same value.
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(final String filename, final String sourceItemId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status set just before the call, which tells receivers which step failed.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (sourceItemId != null) i.putExtra(EXTRA_PLAYLIST_ID, sourceItemId);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, which suits the worker thread and stores the status
            // before the broadcast that follows.
            editor.commit();
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored key UNKNOWN is returned; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains(STATUS_KEY)) {
            s = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio460761_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A zero max age disables the staleness check, so loads started through this intent accept
        // a file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
}

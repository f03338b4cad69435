/*
 * Runs playlist work (load from a file, expand with entries from string-array resources, save to a
 * file) on the IntentService worker thread, one queued intent at a time, and reports each result
 * as a local broadcast. A load or expand stores its result in the static currentPlaylist, which
 * later expand and save requests read, so an expand or save only has a playlist to work on after a
 * load or expand has stored one. Every status change goes both into a volatile field and into
 * SharedPreferences, so other components can ask the static helpers whether work is in progress
 * without holding the service. Cancel requests skip the queue: onStartCommand handles them at once
 * on the main thread, which is why the fields it shares with the worker are volatile.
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
 * Each intent passed to startService with one of the ACTION_ constants is queued and handled in
 * onHandleIntent, except cancel, which acts in onStartCommand before queuing.
 */
public class Audio460775_PlaylistManager extends IntentService {
    public Audio460775_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio460775_PlaylistManager");
    }

    private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460775.PlaylistManager";
    /**
     * Extras use a different prefix from actions and broadcasts (it lacks the Audio460775
     * segment), so an extra key never starts with getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager";

    /**
     * Used as the whole SharedPreferences file name, shared by saveStatusPref and the static
     * readStatus.
     */
    private static final String PREFS_NAME_PREFIX = "com.mivorio.dev717264.app887919.Audio460775.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";

    public static final String ACTION_PLAYLIST_LOADED = PREFIX + ".action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = PREFIX + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /** Default 1 day maximum age. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set from the main thread by a cancel request and read by the worker between steps, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy on the main thread can
     * mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; sendError and the not-loaded broadcast read
     * it to report why work stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Puts a max age of 0, which turns off the age check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOADED, null, context, Audio460775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last written by setStatus, from any component; gives UNKNOWN when no status
     * has been stored yet. A stored string that is not a PlaylistStatus constant name would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus defaultVal = PlaylistStatus.UNKNOWN;
        String valueName;
        PlaylistStatus status = defaultVal;

        SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);

        if (p != null) {
            if (p.contains(PREF_NAME_STATUS)) {
                valueName = p.getString(PREF_NAME_STATUS, defaultVal.name());
                status = PlaylistStatus.valueOf(valueName);
            }
        }

        return status;
    }

    /**
     * Adds the trailing dot so callers can match action and broadcast names by prefix.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return
     *      Currently loaded playlist.
     */
    /*package access*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as status.
     * A cancel without a failure leaves status at LOADING, and onHandleIntent then turns it into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgePermitted) {
        Playlist playlist = null;
        boolean readPlaylist;

        try {
            fileTask = new Playlist.PlaylistLoader();
            if (fileTask != null) {
                readPlaylist = true;
                // Taken before load, so time spent reading does not count towards the file's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if ( fileTask.isCancelled() || fileTask.hasFailed()) {
                    // Nothing to read.
                    readPlaylist = false;
                    if (fileTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With maxAgePermitted 86,400,000 (the default day), a timestamp 90,000,000 ms
                    // before now gives age 90,000,000, which is over the limit, so the file is
                    // STALE; a timestamp later than now gives a negative age, which is also STALE.
                    long fileAge = now - fileTask.timestamp;
                    if ((maxAgePermitted <= 0 /* check disabled */) ||
                            ((fileAge >= 0) && (fileAge <= maxAgePermitted))) {
                        // File not too old.
                    } else {
                        // File too old.
                        readPlaylist = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                if (readPlaylist) {
                    playlist = fileTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before any broadcast goes out from
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist, a null name or an empty name skips the save and ends as ERROR_SAVING with
     * an error broadcast, as does an IOException from save; only a save that returns normally
     * gives SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean okay = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces fileTask, so while status is SAVING onDestroy leaves it
            // alone and the file write is not marked cancelled.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                okay = true;
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!okay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both copies are updated before any broadcast that follows, so receivers calling readStatus
     * see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_NAME_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME_PREFIX, Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor edit = p.edit();
            if (edit != null) {
                edit.putString(prefName, status.name());
                // commit writes at once rather than in the background, so a readStatus right after
                // setStatus returns sees this value.
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status as EXTRA_STATUS, so callers set the failure status first
     * and receivers learn the cause from it.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // either or both may be null.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Set first so isLoadingOrExpanding reports true to other components for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent passes 0 to accept
                // any age.
                long maxAgePermitted = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) ||
                        "".equals(filename)) {
                    // invalid parameters.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgePermitted);
                    // Any cancel seen after the load discards a playlist even if it was read, and
                    // reports CANCELLED_LOADING.
                    if (cancelled ||
                            ((fileTask != null) && fileTask.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        // Throw away data if cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        // The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                        // tells receivers why nothing loaded.
                        if (playlist == null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadIntent);
                        } else {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so a receiver calling
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field, so the rest of this expand works on one
                // playlist even if another call replaces it.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    String playlistId = sourcePlaylist.playlistId;
                    // All four resource IDs must be supplied; the default 0 matches no resource,
                    // and getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns auto-save off here; a missing name (null) still
                    // turns it on, and savePlaylist then reports ERROR_SAVING.
                    boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        // Bail out.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourcePlaylist.playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id, name, title, author and version from the
                            // source playlist, so the expanded playlist keeps the source's
                            // identity and gets the entries from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] fileUrls = res.getStringArray(filesResId);
                                final String[] fileTitles = res.getStringArray(titlesResId);
                                final String[] fileDescriptions = res.getStringArray(descsResId);
                                final String[] fileTrackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.name = sourcePlaylist.name;
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.version = sourcePlaylist.version;
                                expanded = playlistExpander
                                        .expand(fileUrls, fileTitles, fileDescriptions, fileTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expanding, because a cancel from the main thread can arrive
                    // while expand runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Bail out.
                        sendError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the source playlist, while currentPlaylist is
                            // set to the expanded one just below.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (expanded != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                            if (autoSave) {
                                // Runs after the expanded broadcast, so receivers hear of the
                                // expansion before the save result.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is dequeued; if nothing
                // has been loaded or expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the request arrives, ahead of any intents still
        // queued for the worker, so the running loader or expander is told to stop at once.
        if ((intent != null) && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service without waiting for queued intents, and onDestroy then cancels any
            // loader or expander still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

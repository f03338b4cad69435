/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * onHandleIntent picks the work by intent action and reports each outcome through local
 * broadcasts. Every status change goes through setStatus, which keeps it in a volatile field and
 * also commits it to private SharedPreferences, so the static readStatus and is...Expanding checks
 * can see it from other components. A successful load puts its result in the static
 * currentPlaylist; a later expand request reads it, adds string arrays from resources and replaces
 * it, and a save writes whatever it holds. Cancel requests are caught in onStartCommand on the
 * main thread, which sets a flag and marks the active loader or expander cancelled so the worker
 * can notice.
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
public class Audio460691_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; each carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failure or cancellation, with EXTRA_STATUS holding the status name and the
     * filename or playlist id when known.
     */
    public static final String ACTION_ERROR_ = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys lack the Audio460691 segment that the action strings carry, so the prefix
     * from getActionPrefix does not match them.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of string array resources read by ACTION_EXPAND; an absent extra falls back to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Private SharedPreferences file whose STATUS key holds the name of the latest status.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in progress, kept in fields so that onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared with other classes through the static getter and setter; replaced after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460691_PlaylistManager() {
        super("Audio460691_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460691_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND. After a
     * cancel the status stays LOADING and onHandleIntent handles the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        try {
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile != null) {
                // The time is taken before load, so the time spent loading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // 90000000 exceeds it and the result is STALE; a negative age, a timestamp in
                    // the future, is also STALE.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status committed by storeStatus, so it works from any ContextWrapper without a
     * running instance; gives UNKNOWN if nothing was stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by every ACTION_ constant in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460691.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Success sets SAVED and sends ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.storeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set just before the call, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the stored status, not the instance field, so it works
     * while no instance is reachable.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the manager
        // exists for every broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is under way, so a
        // save is left to finish; an active expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the work starts so isLoadingOrExpanding reports true while it
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Checked after loading because a cancel from onStartCommand can come at any
                    // point during the load; the cancelled flag also covers a cancel that arrived
                    // before this intent ran.
                    if (this.cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The not-loaded broadcast carries the status loadPlaylist left, such as STALE or
                // NOT_FOUND, so receivers can tell why.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist.
                final Playlist playlist = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                String filename = "";
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.playlistId;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no filename extra, getStringExtra returns null and !"".equals(null) is
                    // true, so saveAfterExpanding can still be true; savePlaylist then rejects the
                    // null with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Catches a cancel that arrived before expansion began.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            if (playlistBuilder != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not exist, including the default 0, so all four ids must be
                                // supplied.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder is seeded with the current playlist's arrays before
                                // expand receives the resource arrays.
                                playlistBuilder.files = playlist.files;
                                playlistBuilder.titles = playlist.titles;
                                playlistBuilder.descriptions = playlist.descriptions;
                                playlistBuilder.trackTypes = playlist.trackTypes;
                                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked before the result so that a cancel during expansion wins over any
                // playlist the builder produced.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, while
                    // currentPlaylist and the broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first, then
                    // either PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

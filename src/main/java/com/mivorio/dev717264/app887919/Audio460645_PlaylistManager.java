/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so other components can query progress
 * through the static helpers without binding. Loading and expanding replace the static
 * currentPlaylist, expansion reads it first, and saving writes it out, so an expand or save only
 * works after a successful load or a setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the instance and cancels the live loader or
 * expander that onHandleIntent is blocked on.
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

public class Audio460645_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    public static final String ACTION_LOAD =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.LOAD";
    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.SAVE";
    /**
     * Builds a new playlist from the current one plus four string-array resources named by the
     * *_RES_ID extras.
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand; the intent still reaches onHandleIntent afterwards, where it
     * does nothing.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.action.CANCEL";

    // Parameters
    public static final String EXTRA_FILENAME =
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or negative turns the age check off, and when absent a load uses 24
     * hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name, never the enum itself, so receivers must call valueOf.
     */
    public static final String EXTRA_STATUS =
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Integer resource IDs of string arrays; a missing extra reads as 0, which is not a valid
     * resource, so an expand needs all four.
     */
    public static final String EXTRA_FILES_RES_ID=
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID=
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID=
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID=
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the file name is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                 "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast action string constants - these are related to local broadcasts
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load finishes without a playlist; EXTRA_STATUS tells whether the file was stale,
     * missing or unreadable.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, the file name or playlist id that failed.
     */
    public static final String BROADCAST_ACTION_ERROR =
            "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.broadcast.ERROR";

    // Class data
    private static Playlist currentPlaylist;
    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; the main thread reads it to cancel, so it must be
     * volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expansion ends, so later loads in the same instance also check its cancelled
     * flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL command and never cleared here, so it applies to every intent this
     * instance still handles.
     */
    private volatile boolean cancelled = false;

    /**
     * The name passed up becomes the name of the worker thread.
     */
    public Audio460645_PlaylistManager() {
        super("Audio460645_PlaylistManager");
    }

    /**
     * Uses the status field, so each caller calls setStatus with the failure state before calling
     * this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent localIntent = new Intent();
        // The Intent contains the custom broadcast action for this class
        localIntent.setAction(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
                com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(
                    com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(
                    com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Lets other components supply the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Max age 0 disables the freshness check, so a load from this intent accepts the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent( final Context context, final String fileName) {
        Intent localIntent = new Intent(
                com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.ACTION_LOAD,
                null,
                context,
                com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * All three queries read the stored status, not the field, so they work from any component in
     * the process.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; only putStatus writes the key,
     * always with an enum name.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String statusPrefName = "STATUS";
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(statusPrefName)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(statusPrefName, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously, so the stored status is visible before the broadcast that
     * usually follows.
     */
    static private void putStatus(final Context context,
                                  final String statusPrefName,
                                  final PlaylistStatus status) {
        SharedPreferences settings
                = context.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            // We need an Editor object to make changes
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusPrefName, status.name());
                // Apply the edits!
                editor.commit();
            }
        }
    }

    /**
     * Same string as the preferences file name plus a trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460645.PlaylistManager.";
    }

    /**
     * Keeps the in-memory status and the stored copy in step; every state change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(this, "STATUS", status);
    }

    /**
     * Sent only after loader.save returned without an exception.
     */
    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();
        // The Intent contains the custom broadcast action for this class
        localIntent.setAction(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(
            com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_FILENAME, fileName);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * IntentService Lifecycle
     */
    @Override
    public void onCreate() {
        // Always call super class for necessary
        // working service setup
        super.onCreate();
        // Get a handle to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed; cancels loading and expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // A loader in use by a save is left alone so the file write is not interrupted; only
        // pending or running loads are cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander may run on the worker thread while the service is destroyed, so it is
        // cancelled here too.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when cancelled, when the loader reports an error, when the file is stale, or on
     * an exception. The status field then says which, except that a cancellation leaves it at
     * LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // A fresh loader is stored in the field first so onStartCommand or onDestroy can cancel it
        // mid-load.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Taken before the load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (! loader.isCancelled()) {
                    if (! loader.hasFailed()) {
                        // Example: with the default 86400000 ms and a file written an hour ago,
                        // the age is 3600000, within the limit, so it is read; a future timestamp
                        // gives a negative age and counts as stale unless the limit is 0 or less.
                        final long file_age = now - loader.timestamp;
                        if ((maxAgeMillisecs <= 0L) ||
                            ((file_age >= 0) && ((file_age <= maxAgeMillisecs)))) {
                            // Status becomes FRESH only after readPlaylist returns; AudioService
                            // is then told about the new playlist.
                            playlist = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                // On cancellation no status is set here, so it stays LOADING and onHandleIntent
                // must spot the cancel itself.
                return playlist;
            } catch (final FileNotFoundException e) {
                // Assigns the local variable, which shadows the field; setStatus below stores it.
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and lands on ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        PlaylistStatus status;
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            status = PlaylistStatus.SAVING;
            setStatus(status);
            // Because status is already SAVING, onDestroy will not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Save current playlist to the file
                loader.save(this, fileName);
                status = PlaylistStatus.SAVED;
                setStatus(status);
                broadcastSaved(fileName);
                return;
            } catch (final IOException e) {
                // An IOException falls through to the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(fileName, null);
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @param intent
     *            Intent sent by startService
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // The local status shadows the field; every branch passes it to setStatus so both copies
        // agree.
        if (intent != null) {
            PlaylistStatus status;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                status = PlaylistStatus.LOADING;
                setStatus(status);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 hours
                final long defaultMaxAgeMillisecs = 86400000L;
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
                if ((fileName != null) && (!"".equals(fileName))) {
                    // After this returns null, the cancel check must come first, because a
                    // cancelled load leaves status at LOADING.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Stop here if loading was cancelled
                    if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                        // Checks the flag, the loader and any expander from an earlier expand,
                        // since a cancel can hit any of them.
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(fileName, null);
                        return;
                    }
                    // currentPlaylist is replaced before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        // The Intent contains the custom broadcast action for this class
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        // Broadcasts the Intent
                        broadcastManager.sendBroadcast(localIntent);
                    } else if (playlist == null) {
                        // this.status holds whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent localIntent = new Intent();
                        // The Intent contains the custom broadcast action for this class
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Puts the status into the Intent
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Broadcasts the Intent
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty file name cannot be loaded, so the request fails at once.
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                setStatus(status);
                // Snapshot of the shared playlist; its id is kept so a cancelled expand can still
                // name it.
                final Playlist playlist = currentPlaylist;
                if (playlist != null ) {
                    // save playlist_id in case cancelled and still need it
                    final String playlist_id = playlist.playlistId;
                    // Load resource IDs from applicationId R class
                    final int filesResId =
                            intent.getIntExtra(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this test, so the save can still be requested and
                    // then fails in savePlaylist.
                    final boolean saveAfterExpanding = "".equals(fileName) ?
                            false :intent.getBooleanExtra(com.mivorio.dev717264.app887919.Audio460645_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Don't expand if cancelled while start command was run (not expanding yet)
                    if (cancelled) {
                        // The cancel reached onStartCommand before this intent started, so no
                        // expander is built.
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts with the source playlist's id, name and
                            // metadata; only the tracks come from resources.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);

                            if (expander != null) {
                                // Build arrays of resource strings
                                final String[] fileLinks = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings =
                                        resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                // The four arrays are passed in the same order as their extras:
                                // files, titles, descriptions, track types.
                                expandedPlaylist =
                                        expander.expand(fileLinks, trackTitles, trackDescriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand was running, even if it returned
                    // a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist_id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);
                        // AudioService gets the playlist as it was before expansion;
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            // The Intent contains the custom broadcast action for this class
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            // Broadcasts the Intent
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // savePlaylist moves status on to SAVED or ERROR_SAVING, so EXPANDED is
                        // not the final stored status here.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist makes
                // the save fail.
                status = PlaylistStatus.SAVING;
                setStatus(status);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, not after earlier queued intents,
     * which is why cancelling is done here.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader or expander again if they are
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist work on a background worker: loading a playlist file, expanding a playlist from
 * string-array resources, and saving it, with each outcome reported by local broadcast.
 * onHandleIntent picks the branch from the intent action. Every status change goes through
 * setStatus, which sets the in-memory field and persists it to SharedPreferences, so the static
 * readStatus helpers can report progress from any context. Results pass between requests through
 * the static sharedPlaylist: a load sets it, an expand reads it and replaces it, and a save writes
 * it out. Cancellation arrives through onStartCommand on the main thread and sets flags that the
 * worker checks after each blocking step.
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
 * As an IntentService, it handles queued intents one at a time, in arrival order, on one worker
 * thread, so load, expand and save never overlap within one instance.
 */
public class Audio460666_PlaylistManager extends IntentService {
    /**
     * The intent action picks the branch in onHandleIntent; an unknown action is ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last value passed to setStatus. onDestroy checks it, and error and not-loaded broadcasts
     * copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader is created for each load or save, and the main thread may mark it cancelled
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives one service instance. It is the base for EXPAND and the source for
     * SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audio460666_PlaylistManager() { super("Audio460666_PlaylistManager"); }

    /**
     * The caller still has to start the service with this intent. Without EXTRA_MAX_AGE_MILLISECS,
     * onHandleIntent would apply a one-day limit instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio460666_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * load without an exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMS) {
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The time is read before load() so that age is measured from the request time,
                // not from when the file finished loading.
                final long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    final Playlist playlist;
                    final long playlistAgeMS = now - this.playlistFile.timestamp;
                    // Example: with a max age of 86400000 and a file timestamp 90000000 ms before
                    // now, age 90000000 exceeds the limit and the result is STALE. A timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxPlaylistAgeMS > 0 && (playlistAgeMS < 0 || playlistAgeMS > maxPlaylistAgeMS)) {
                        // Playlist was stale
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Load succeeded.
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The AudioService hook runs only for a fresh load, after the status is
                        // FRESH, and before the caller broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Load failed
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet. A stored string that isn't a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException. Same preferences file and
     * key as writeStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460666.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPreferencesName() { return "com.mivorio.dev717264.app887919.Audio460666.PlaylistManager."; }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request will use.
     */
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or null or empty filename is rejected before any I/O, and the error
        // broadcast may then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a fresh loader that does the writing, and it also becomes
            // playlistFile, so onDestroy and cancel can see it. onDestroy skips it while status is
            // SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set before persisting, so a broadcastError right after a setStatus reports the
     * new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(outIntent);
    }

    private void writeStatus(final String settingName, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460666.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(settingName, status.name());
                // commit() writes synchronously. That runs on the worker thread here, and the
                // status is on disk before the next broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed, since all errors share one
        // action.
        outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null) { outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_FILENAME, filename); }
        if (playlistId != null) { outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
        this.broadcastManager.sendBroadcast(outIntent);
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    /**
     * Reads the persisted status, so it reflects the last status any instance wrote, not only a
     * running one.
     */
    static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and isSaving below also counts it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Runs before any intent is delivered, so every broadcast helper can rely on
        // broadcastManager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Cancel a pending load or save unless a save is in progress
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
            (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            // Marks the loader cancelled by setting its state directly; the worker sees this
            // through isCancelled().
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel playlist expanding if expansion is in progress or queued
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms (24 hours); createLoadIntent passes 0
                // to turn the check off.
                final long maxPlaylistAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMS);
                    // Cancellation is checked before the result, so a playlist that loaded just as
                    // a cancel came in is discarded rather than published.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch the playlist with
                            // getSharedPlaylist when it arrives.
                            sharedPlaylist = playlist;
                            outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_FILENAME, filename);
                            outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);

                            this.broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, or if readPlaylist
                        // returned null. The status extra says which.
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_STATUS, this.status.name());
                        outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setSharedPlaylist can't change the base
                // partway through.
                final Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist != null) {
                    final Playlist playlist;
                    final String basePlaylistId = basePlaylist.playlistId;
                    // All four resource ids are needed: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it, which this method
                    // does not catch.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because only the empty string is excluded.
                    // savePlaylist then rejects the null with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expansion began ends the request here, with no
                    // expander created.
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the base playlist's id and name, and the
                            // following lines copy the other metadata, so the expanded playlist
                            // keeps the base's identity.
                            this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.baseUrl = basePlaylist.baseUrl;
                                this.playlistExpander.description = basePlaylist.description;
                                this.playlistExpander.title = basePlaylist.title;
                                this.playlistExpander.genre = basePlaylist.genre;
                                // The four arrays are passed together to expand, which presumably
                                // pairs entries by index, so each resource should have the same
                                // number of items.
                                playlist = this.playlistExpander.expand(files,
                                                                        titles, descriptions,
                                                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked after expansion because a cancel from onStartCommand can land while
                    // expand() is running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The AudioService hook receives the base playlist, not the expanded one
                        // built above.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            sharedPlaylist = playlist;
                            outIntent.putExtra(Audio460666_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            this.broadcastManager.sendBroadcast(outIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs in the same request, so the persisted status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist had been loaded or set, so the error has neither filename nor
                    // playlist id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again for a valid request, or replaces it with
                // ERROR_SAVING when the playlist or filename is missing.
                savePlaylist(sharedPlaylist, intent.getStringExtra(Audio460666_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Runs on the main thread as soon as the intent is delivered, before it is queued, so a cancel
     * can reach a load or expand already running on the worker.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio460666_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

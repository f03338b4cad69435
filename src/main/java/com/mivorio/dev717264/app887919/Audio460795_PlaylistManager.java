/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through local broadcasts. Every step goes through setStatus, which keeps
 * the status in a volatile field and also commits it to private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. A loaded or expanded
 * playlist is kept in a static field; expand and save act on that field, so a load or a
 * setCurrentPlaylist call has to come first. Cancel intents are acted on in onStartCommand rather
 * than waiting in the queue: they set a flag and mark the loader or expander that a running
 * request is using.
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
 * Requests are queued and handled in arrival order, so a save sent right after a load sees the
 * playlist that the load stored.
 */
public class Audio460795_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent, except CANCEL, which is matched in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; when the extra is absent, onHandleIntent falls back to
     * 86400000, which is one day.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.broadcast.ERROR";

	/**
	 * The status survives in this preferences file after the service stops, and the static checks
	 * read it from there.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives any one service instance; getCurrentPlaylist and setCurrentPlaylist
	 * expose it to other code.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy read it from the main
	 * thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker thread before and after
	 * a load, and before an expansion.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460795.PlaylistManager.";
    }

    public Audio460795_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio460795_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, because that check only runs
     * when the age limit is above zero.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460795_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long)0);
        return intent;
    }

    /**
     * Reads the persisted status, so after a process dies mid-request it still reports the last
     * status that was written.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus stat = loadStatus(context);
        return stat == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
     * with a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus stat = loadStatus(context);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus stat = loadStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistStatusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistStatusPrefs != null) {
            if (playlistStatusPrefs.contains(STATUS_PREF)) {
                final String sStatus = playlistStatusPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                stat = PlaylistStatus.valueOf(sStatus);
            }
        }
        return stat;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save request acts on.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it exists before the first onHandleIntent call, which sends all broadcasts
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any load that's in progress (a save is left to finish)
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist also stores its helper in loader, so the SAVING check above keeps an
            // active save from being marked cancelled.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The state field is set directly, the same way onStartCommand cancels a load.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // cancel any expansion that's in progress
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, because a cancel can arrive from the
                    // main thread while it runs. Since && binds tighter than ||, each null check
                    // guards only its own call.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Stores the playlist as current before broadcasting.
                        notifyPlaylistLoaded(filename, playlist);
                    } else {
                        final Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(failedIntent);
                    }
                } else {
                    // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static current playlist, not on anything carried in the intent.
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.playlistId;
                    // Each id must name a string array resource, because getStringArray throws
                    // Resources.NotFoundException otherwise; an absent extra gives 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. In that case, with the flag
                    // set, savePlaylist later rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            if (expander != null) {
                                final String fileNames[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's four lists;
                                // expand then receives the resource arrays, and build produces a
                                // new playlist.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked after expand returns, because onStartCommand can cancel the expander
                    // from the main thread while it runs.
                    if (expander != null && expander.isCancelled()) {
                        // expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // This also replaces currentPlaylist with the expanded one, so a later
                        // SAVE request writes the expanded version.
                        notifyPlaylistExpanded(playlistId, expandedPlaylist);
                        if (saveAfterExpanding) {
                            // When a save follows, the status moves from EXPANDED through SAVING
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If currentPlaylist is null or the filename is null or empty, the result is
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service calls onDestroy, which cancels the loader or expander a
                // second time.
                stopSelf();
            }
        }
        // The super call still queues every intent, cancel included; onHandleIntent does nothing
        // with a cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a PlaylistLoader to write it; the save counts as done only when save
     * returns without an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean playlistSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field, so a cancel intent can mark it too.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    playlistSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets currentPlaylist before sending the broadcast, so a receiver that calls
     * getCurrentPlaylist gets the new playlist.
     */
    private void notifyPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void notifyPlaylistExpanded(final String playlistId, final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            // The id sent is the expanded playlist's own id, taken from that playlist.
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    /**
     * Returns a playlist only when the load succeeds and its age is within the limit. Otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or LOADING on a
     * cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Null is returned here; on a cancel the status stays LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or an error occurred during loading
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // loadAge is 90000000, which exceeds the limit, so the result is STALE and
                    // null. A timestamp in the future gives a negative age, which is also treated
                    // as stale.
                    final long loadAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs) ) {
                        // playlist is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes, so a stale
                        // playlist is never read.
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);

                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        // Every status change is persisted; the static checks read only the persisted copy.
        saveStatus(STATUS_PREF, newStatus);
    }

    private void saveStatus(final String preferenceName, final PlaylistStatus newStatus) {
        final SharedPreferences playlistStatusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistStatusPrefs != null) {
            final SharedPreferences.Editor editor = playlistStatusPrefs.edit();
            if (editor != null) {
                editor.putString(preferenceName, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Attaches whatever status is current when called, which is why each caller sets the status
     * first. A null filename or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}

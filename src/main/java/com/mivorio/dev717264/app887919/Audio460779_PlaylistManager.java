/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Progress is recorded as
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * it through the static helpers, and outcomes are reported as local broadcasts. Load, expand and
 * save requests are queued and handled one at a time in onHandleIntent. Cancel requests are caught
 * in onStartCommand on the main thread, which sets a flag and stops the active loader or expander;
 * that is why those fields are volatile. The loaded or expanded playlist is kept in a static field
 * that expand and save read, so either one needs an earlier successful load or a call to
 * setCurrentPlaylist.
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

public class Audio460779_PlaylistManager extends IntentService {
    /**
     * Mirrors the value last written by setStatus. broadcastError and the not-loaded broadcast
     * send its name so receivers learn which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Playlist currently in use.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Replaced on every load and every save. The worker thread uses it while onStartCommand and
     * onDestroy read and cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true in this class, by a cancel intent. Both the load and expand branches
     * check it after that.
     */
    private volatile boolean cancelled;

    public Audio460779_PlaylistManager() {
        super("Audio460779_PlaylistManager");
    }

    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.action.CANCEL";

    /**
     * Passes a maximum age of 0, which turns off the age check in loadPlaylist. When the extra is
     * absent, onHandleIntent instead applies 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the persisted status, so callers need only a Context and no running service instance.
     * Returns UNKNOWN when the key has never been written. Values are stored only through
     * setStatus as enum names, so valueOf receives a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * commit() writes synchronously. Every caller runs on the worker thread, so this blocking does
     * not touch the main thread.
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step: broadcasts read the field, while the
     * static queries read the preference.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * True while a load or an expansion is in progress, judged only from the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion counts as saving here because an expand request can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460779.PlaylistManager.";
    }

    /**
     * Returns null in each non-success case. A failure sets ERROR_LOADING and a stale file sets
     * STALE; a missing file sets NOT_FOUND and any other IOException sets ERROR_LOADING. A
     * cancellation returns null without changing the status, so the caller must detect it and set
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMsecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // Captured before the load starts, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio460779_PlaylistManager.this,
                        filename);

                // Return a null playlist if the load was cancelled or failed.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // For example, with a maximum of 86400000 and a file timestamp 90000000 ms before
                // now, the age exceeds the limit and the result is STALE. A timestamp later than
                // now gives a negative age, which is also treated as stale.
                long playlistAgeMsecs = now - playlistLoader.timestamp;

                // If we should check how old this playlist is and maybe
                // not use it if it is old, then do so.
                if (maxPlaylistAgeMsecs > 0) {
                    if ((playlistAgeMsecs < 0)
                            || (playlistAgeMsecs > maxPlaylistAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist; // do not set currentPlaylist
                    }
                }

                // Got here so not cancelled.
                playlist = playlistLoader.readPlaylist(
                        Audio460779_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before onHandleIntent publishes currentPlaylist and
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path ends in exactly one broadcast: saved or error. Success means save() returned
     * without an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            boolean success = false;
            // Reusing playlistLoader for the save means a later cancel intent marks this saver
            // cancelled. onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio460779_PlaylistManager.this,
                            filename);

                    success = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (success) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so receivers can tell a loading, saving, expanding or
     * cancellation error apart. Filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast method depends on it being set.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Intent handler method for intents that are not cancel commands.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default used when the extra is missing: 86400000 ms. Intents built by
                // createLoadIntent always carry 0 instead.
                final long maxPlaylistAgeMsecs = intent
                        .getLongExtra(
                                EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMsecs);
                    // Any of the three cancellation signals takes precedence over a result, so a
                    // playlist that finished loading is dropped if a cancel arrived.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set only on success, so a stale, missing or failed load keeps the
                            // previous playlist.
                            currentPlaylist = loadedPlaylist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            localBroadcaster.sendBroadcast(bcast);
                        }
                    } else {
                        // The status sent here (STALE, NOT_FOUND or ERROR_LOADING) is what tells
                        // receivers why nothing was loaded.
                        final Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);

                        localBroadcaster.sendBroadcast(bcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field so a concurrent setCurrentPlaylist cannot
                // change the playlist mid-expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistToExpandId = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because it is not equal to "". savePlaylist
                // then rejects it and reports ERROR_SAVING.
                final boolean doSave = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Built with the source playlist's id and name so the expanded result
                        // keeps the same identity.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                        if (playlistExpander != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carries the source playlist's settings over, so the expanded
                            // playlist behaves like the original.
                            playlistExpander.options = playlistToExpand.options;
                            playlistExpander.flags = playlistToExpand.flags;
                            playlistExpander.mode = playlistToExpand.mode;
                            playlistExpander.extras = playlistToExpand.extras;

                            expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before success, so an expansion that completed after a
                // cancel is discarded.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the pre-expansion playlist object, while
                    // currentPlaylist below becomes the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedPlaylist != null) {
                        final Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the shared playlist makes later save requests write the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcaster.sendBroadcast(bcast);
                    }

                    if (doSave) {
                        // Runs inside the same intent, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets this again itself, or replaces it with ERROR_SAVING when there
                // is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing as this is only meant to be used by onStartCommand()
            }
        }
    }

    /*
     * Intent handler method to allow cancelling long-running load operations.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running job. The cancel intent still goes to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // Marking the loader cancelled lets loadPlaylist return null and lets
                    // onHandleIntent report CANCELLED_LOADING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Cancels a running load (but not a save) and a running expansion.
     */
    @Override
    public void onDestroy() {

        // A save is never interrupted. A loader is marked cancelled only while it is still pending
        // or running.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stops an expansion still pending or running, so the worker's later check reports
        // CANCELLED_EXPANDING.
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander
                .isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}

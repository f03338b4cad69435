/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through in-process local broadcasts. onHandleIntent dispatches on the intent action
 * to loadPlaylist or to the expansion code, and either a save request or an expansion can end in
 * savePlaylist. Every step records progress with setStatus, which also writes the status to
 * private SharedPreferences so the static is* helpers can query it from any context. The static
 * currentPlaylist is replaced whenever a load or expansion is broadcast, and expansion and saving
 * work on whatever it holds. A CANCEL intent takes effect in onStartCommand by flagging the
 * running loader and expander.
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

public class Audio460607_PlaylistManager extends IntentService {

    /**
     * ACTION_LOAD must equal getActionPrefix() plus "action.LOAD", because createLoadIntent builds
     * the action from the prefix and onHandleIntent compares against this constant.
     */
    private static final String ACTION_LOAD =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.action.CANCEL";

    /**
     * Receivers tell outcomes apart by these actions; NOT_LOADED and ERROR also carry the current
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Each extra holds the id of a string-array resource read during expansion; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file holds the single key PREF_STATUS, written only by putStatus.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; broadcastLoaded and broadcastExpanded also
     * overwrite it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio460607_PlaylistManager() {
        super("Audio460607_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460607.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
     * intent is never reported STALE; the one-day default applies only to load intents built
     * without this extra.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio460607_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status rather than the instance field, so they
     * work without a running service and report whatever setStatus wrote last.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) ==
            PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored string is parsed with
     * valueOf, so it must be a constant name as written by setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName =
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is cancelled here only when the status is not SAVING, because savePlaylist also puts
     * its work in the loader field; an expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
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
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist;
                // LOADING is set before the filename is checked, so a missing or empty filename
                // moves the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(
                    "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loadPlaylist returns, and any cancellation
                // recorded on this instance counts, including one on an expander left from an
                // earlier expansion.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means loadPlaylist left the status at STALE, NOT_FOUND,
                // ERROR_LOADING or LOADING, and the NOT_LOADED broadcast carries that status.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                }
                else {
                    broadcastNotLoaded(filename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist expandedPlaylist = null;
                // Expansion works only on the playlist already held in currentPlaylist; without
                // one it fails at once.
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is excluded, so a null filename with the flag set still
                // attempts a save, which savePlaylist then reports as ERROR_SAVING.
                final boolean saveAfterExpanding = (
                    !("".equals(filename)) && (
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                // A cancel that arrived before this request was handled stops it before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field so onStartCommand or onDestroy can
                        // cancel it while expand runs; the source playlist's metadata is copied
                        // onto it before expanding.
                        expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrived during expand is checked before the result is used, so a
                // partly expanded playlist is never broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // broadcastExpanded replaces currentPlaylist with the expanded playlist, and the
                // optional save then moves the status from EXPANDED through SAVING to SAVED or
                // ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this request reaches the worker, which
                // may be the result of an earlier load or expansion in the queue.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loaded data is neither cancelled, failed nor too old;
     * every other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured against the moment the load started, so the time spent
                // loading is not counted.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail sets no status here and returns null; the
                // caller's cancellation check then sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp two days old, age is 172800000 and the
                    // playlist is STALE; a timestamp in the future gives a negative age and is
                    // also STALE; maxAge 0 skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING before any writing
     * starts.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reusing the loader field lets a CANCEL reach the save, while onDestroy leaves it alone
        // because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored value are updated together; broadcasts read the field for
     * EXTRA_STATUS, so setStatus must run before the broadcast that reports it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the static helpers see the
                // new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Besides notifying receivers, this makes the loaded playlist the shared currentPlaylist; a
     * null playlist sends nothing.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like broadcastLoaded, this replaces currentPlaylist, here with the expanded playlist.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are attached only when known, so receivers must handle either one
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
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
     * IntentService calls this on the main thread as each intent arrives, before it is queued, so
     * a cancel reaches work already running on the worker; the intent is still passed on and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age. EXPAND builds a new playlist from four string-array resources.
 * SAVE writes the current playlist to a file. Each step records its PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * status helpers, and reports its outcome with a local broadcast. The static currentPlaylist
 * passes the playlist between actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so
 * they need a prior load or a setCurrentPlaylist call.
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
 * IntentService that loads, expands and saves playlists.
 */
public class Audio460764_PlaylistManager extends IntentService {
    /**
     * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions that report results; NOT_LOADED and ERROR carry the status name in
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager.broadcast.ERROR";

    /**
     * A LOAD intent without EXTRA_MAX_AGE_MILLISECS gets a 24 hour limit; a value of 0 or less
     * turns the age check off, which is what createLoadIntent asks for.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays an EXPAND intent hands to the expander; each defaults
     * to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a missing filename still reaches
     * savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    /**
     * Key for the persisted status; getStatus reads it through the same literal, so both must
     * change together.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Worker-thread copy of the status; broadcasts read its name, so setStatus must run before
     * each broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and polled by the worker after a load and before
     * an expand; volatile so the worker sees the write.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current job, kept so onStartCommand and onDestroy, which run
     * on the main thread, can cancel them; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the private preferences file that holds the status; getPrefix returns it with a
     * trailing dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460764.PlaylistManager";
    /**
     * Shared by all service instances and by callers through the static accessors; lost when the
     * process ends.
     */
    private static Playlist currentPlaylist; // not persisted


    /**
     * Initiate the loading of a playlist.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The max age of 0 disables the staleness check in loadPlaylist, so any readable file is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null,
                ctx, Audio460764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio460764_PlaylistManager() {
        super("Audio460764_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread right away, whereas
            // onHandleIntent would only see CANCEL after the running job finished. The flags are
            // set before stopSelf so the worker notices them.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not marked cancelled; a pending or
        // running load or expand is cancelled when the service goes away.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours if not specified

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !("".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: a playlist already read when CANCEL
                    // arrived is dropped and an error is broadcast instead.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING, a failed header
                        // included. Receivers get the status in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so later changes to currentPlaylist do not affect this
                // expand; the id is kept for the error broadcasts.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio460764_PlaylistManager.EXTRA_FILENAME);

                    boolean saveAfterExpanding = (!(("".equals(filename))) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist;
                    // A CANCEL that arrived before this point stops the job without building
                    // anything.
                    if (cancelled) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expand(oldPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The expander's own flag is checked after expand returns, which catches a
                    // cancel that arrived during expansion.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before the broadcast, and broadcastPlaylistExpanded
                        // replaces currentPlaylist, so receivers read the new playlist; the
                        // optional save then writes that same playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Given the playlist from before expansion, not the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand: no playlist was loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads with a fresh loader, then reads the playlist only if loading neither failed nor was
     * cancelled and the file is not too old. Every other path returns null, and the status says
     * why: ERROR_LOADING, STALE, NOT_FOUND, or LOADING left unchanged on cancel, which the caller
     * then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading cancelled or failed, so don't bother reading the playlist
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the 24 hour default of 86,400,000 ms, a timestamp 90,000,000
                    // ms in the past gives STALE, as does any timestamp in the future, which makes
                    // the age negative; a max age of 0 skips both checks.
                    final long ageMillisecs = (currentTime - loader.timestamp);
                    if ((maxAgeMillisecs > 0L) &&
                            ((ageMillisecs < 0) ||
                                    (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);

                        // FRESH is stored only after readPlaylist returns; an IOException from it
                        // lands in the catch below.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fne) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Exactly one outcome is reported: SAVED
     * with a saved broadcast, or ERROR_SAVING with an error broadcast when the playlist or
     * filename is missing or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) &&
                (filename != null) &&
                !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    // saved is set only after save returns, so a throw leaves it false.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These accessors let other components read the playlist that EXPAND and SAVE use, or seed it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Expand the playlist using the specified resource arrays.
     */
    private Playlist expand(Playlist oldPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist newPlaylist = null;
        Resources r = getResources();
        // Returns null when there is no old playlist or no Resources.
        if ((oldPlaylist != null) && (r != null)) {
            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
            if (expander != null) {
                // Each id must name a string-array resource, or getStringArray throws
                // Resources.NotFoundException; this includes the default of 0.
                String[] contentIds = r.getStringArray(filesResId);
                String[] contentTitles = r.getStringArray(titlesResId);
                String[] contentDescriptions = r.getStringArray(descriptionsResId);
                String[] contentTrackTypes = r.getStringArray(trackTypesResId);

                // carry across the playlist's values
                expander.description = oldPlaylist.description;
                expander.album = oldPlaylist.album;
                expander.author = oldPlaylist.author;
                expander.genre = oldPlaylist.genre;

                // The id and name come through the constructor, and the four fields above are
                // copied, so the expanded playlist keeps the old metadata.
                newPlaylist = expander.expand(contentIds, contentTitles, contentDescriptions, contentTrackTypes).build();
            }
        }
        return newPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component that has a ContextWrapper, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = getStatus(ctx);
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * @return the status of the playlist manager, restored from shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // A stored value that is not the name of a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param status updates the status stored in shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // Keeps the field and the stored value in step: the field feeds broadcasts, and the stored
        // value feeds getStatus.
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the loaded
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is always included and tells receivers what failed; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses commit rather than apply, so the worker thread blocks until the write finishes and
     * getStatus then reads the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}

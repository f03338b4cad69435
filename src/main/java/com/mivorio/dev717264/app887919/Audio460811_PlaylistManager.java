/*
 * Runs playlist work off the main thread as a queued intent service: it loads a playlist file,
 * expands the current playlist from string-array resources, and saves it, one request at a time.
 * Results go out as local broadcasts carrying the filename, the playlist id or a status name. Each
 * status set through setStatus is also written to private shared preferences, so the static
 * isLoading, isSaving and isExpanding queries can read it without a service instance. The static
 * currentPlaylist holds what a successful load or expand produced, and later expand and save
 * requests work on it, so a load has to come first. A cancel request is caught in onStartCommand
 * on the main thread; it flags the running loader or expander and stops the service, and the
 * worker then reports a cancelled status where it checks for one.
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

public class Audio460811_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent dispatches on; CANCEL is instead acted on in
     * onStartCommand as soon as it arrives.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered inside this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a different prefix from the actions, so they do not start with the
     * getIntentPrefix string.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue drains; EXPAND and SAVE act on it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean stopRequested;

    public Audio460811_PlaylistManager() {
        // The name passed to super names the worker thread; status starts as UNKNOWN in memory
        // only, and the stored preference is not touched.
        super("Audio460811_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough; every
     * other path returns null. A cancelled load sets no status here, so it stays LOADING until
     * onHandleIntent reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED while it loads.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so age is measured from when the load began; e.g. with an
                // 86400000 ms limit, a file stamped 3600000 ms earlier has age 3600000 and is read
                // as FRESH.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long playlistAge = now - this.loader.timestamp;
                    // A positive max age marks older or future-dated playlists as stale
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it and reports by both status and broadcast:
     * SAVED with PLAYLIST_SAVED, or ERROR_SAVING with ERROR. A null playlist, as when SAVE arrives
     * before any load, or a null or empty filename fails at once without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy sees it; there, the loader is not marked cancelled
        // while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Failures and cancellations all go out as ACTION_ERROR, with the status extra giving the
     * reason; filename and playlist id are added only when known, so receivers must allow either
     * to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus value) {
        // The preferences file is private to the app; commit writes synchronously, so a loadStatus
        // call made right after setStatus already sees the new value.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        // Every status change after construction goes through here, keeping the in-memory value
        // and the stored copy the same.
        this.status = value;
        saveStatusPref("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public static String getIntentPrefix() {
        // Shared start of every ACTION_ constant in this class.
        return "com.mivorio.dev717264.app887919.Audio460811.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the age check off, so a file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460811_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the stored copy, not an instance field, so it works from any ContextWrapper even
        // with no service running; with no STATUS entry yet it returns UNKNOWN.
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460811.PlaylistManager", Context.MODE_PRIVATE);
        return (settings == null || !settings.contains("STATUS")) ? status : PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while onHandleIntent works through
        // queued intents one at a time, so a cancel can reach a load or expand already in
        // progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.stopRequested = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state directly; onHandleIntent sees this
                // through isCancelled after loadPlaylistFile returns.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless status is SAVING, so
        // teardown does not flag a save's loader.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        Playlist expandedPlaylist;
        // Handles one queued request on the worker thread; each branch first sets a working status
        // for the static queries, then ends in a result or ERROR broadcast.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is dropped and CANCELLED_LOADING is sent instead.
                if (this.stopRequested || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the current one only here, so later EXPAND
                        // and SAVE requests work on it.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                    // nothing was loaded.
                    Intent resultIntent2 = new Intent();
                    resultIntent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent2.addCategory("android.intent.category.DEFAULT");
                    resultIntent2.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent2.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(resultIntent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean success = false;
                Playlist playlist2 = currentPlaylist;
                // Expanding needs the playlist from an earlier LOAD; with none, ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist2.id;
                // Each resource id defaults to 0, which names no resource, so senders must supply
                // all four string-array ids.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // Here success only means a save should follow; a null filename still passes this
                // test, so with the save flag set savePlaylist ends in ERROR_SAVING, while an
                // empty one skips the save.
                if (!"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    success = true;
                }
                // A cancel that arrived before this point ends the request before any resources
                // are read.
                if (this.stopRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist2 != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                        if (this.expander != null) {
                            String[] filenames = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // Fields not held in the resource arrays are copied from the current
                            // playlist so the expanded one keeps them.
                            this.expander.description = playlist2.description;
                            this.expander.album = playlist2.album;
                            this.expander.author = playlist2.author;
                            this.expander.imageUrl = playlist2.imageUrl;
                            expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancelled expander yields CANCELLED_EXPANDING even if a playlist was built; a
                // null result without cancellation yields ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (expandedPlaylist != null) {
                            Intent resultIntent3 = new Intent();
                            resultIntent3.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent3.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE request writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            resultIntent3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(resultIntent3);
                        }
                        // The save runs in the same pass after the EXPANDED broadcast, so
                        // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (success) {
                            savePlaylist(expandedPlaylist, filename2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds, so it should follow a LOAD or
                // EXPAND; savePlaylist handles a null playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }
}

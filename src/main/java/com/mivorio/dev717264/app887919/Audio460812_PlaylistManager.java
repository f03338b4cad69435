/*
 * Runs load, expand and save requests for one in-memory playlist on the IntentService worker
 * thread, and reports each outcome through local broadcasts and a status name kept in shared
 * preferences. onHandleIntent picks a path by action: loading reads a cached file through
 * Playlist.PlaylistLoader and keeps it only if it is fresh enough, expanding builds a new playlist
 * from four string-array resources with Playlist.PlaylistExpander, and saving writes the static
 * current playlist to a file. All three paths share the static currentPlaylist, so expand and save
 * act on whatever the last successful load, expand or setCurrentPlaylist left there. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the volatile loader,
 * expander and cancelled fields that the worker checks after each step. The static status checks
 * read preferences rather than the field, so other components can call them.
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
public class Audio460812_PlaylistManager extends IntentService {

    // action ids come from intents
    public static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.SAVE";
    /**
     * Error broadcasts carry EXTRA_STATUS plus whichever of the filename or playlist id the
     * failing path knows.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Built from ACTION_PREFIX, these give the same "...PlaylistManager.broadcast.X" form as the
     * literal saved and error actions above.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Used both as a request extra and in the saved, loaded, not-loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

    /**
     * Each resource extra defaults to 0 when the intent lacks it, and the value goes straight to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; a missing (null) filename
     * still passes that test and ends in ERROR_SAVING inside savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the freshness check; createLoadIntent sends 0, and a load
     * intent without the extra gets a 24-hour default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * from the main thread while the worker assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The only playlist kept in memory by the service
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrored to preferences by setStatus; the error and not-loaded broadcasts report whatever
     * value it holds when they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which must run before any broadcast helper is used.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460812_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio460812_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist stored in the given file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Because the max age is 0, a load from this intent accepts the cached file whatever its
        // timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460812_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Loads the cached copy of the playlist from internal storage
     * if it is not too old
     *
     * @param filename     The name of the file where the playlist is stored
     * @param maxAgeMillis The maximum age in milliseconds
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try {
                // Taken before load runs, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit, status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age, which is also
                    // stale unless the limit is 0 or less.
                    boolean fresh = maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis);
                    if(fresh) {
                        playlist = loader.readPlaylist(this);
                        // Set the status before sending the playlist loaded intent
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; the loaded broadcast is sent by
                        // onHandleIntent only after this method returns.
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

    /**
     * Reads the same preferences file and "STATUS" key that writeStatus writes, and gives UNKNOWN
     * if nothing was stored yet; a stored string that is not a PlaylistStatus name makes valueOf
     * throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String prefsName = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager";
        SharedPreferences settings = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String defaultStatus = PlaylistStatus.UNKNOWN.name();
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", defaultStatus));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Resets the static current playlist in this service
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * writes the playlist to internal storage
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the write and goes straight to the
        // error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Fall through to error handling...
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status field and simultaneously writes it to preferences
     * @param status PlaylistStatus The new playlist status to be set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first and then persisted with a blocking commit, so any broadcast sent
        // after this call matches both.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Broadcasts the playlist saved event locally
     * @param filename String The filename of the current playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final String prefsName = "com.mivorio.dev717264.app887919.Audio460812.PlaylistManager";
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which keeps readStatus callers in step with the
                // broadcasts that follow.
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently set, so callers set the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this compares the persisted status, so it only tells what the
     * worker last wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving; otherwise a pending or running loader is marked
        // CANCELLED through its state field, the same way a cancel request does it.
        if( status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still pending or running is cancelled so the worker's post-expand check sees
        // it.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before any file work so isLoadingOrExpanding reports it
                // right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent lacks
                // the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                Playlist playlist = null;
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // a check is required at this point to see if the load was cancelled
                    // When a loading failure occurs we get a null playlist
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Send an error broadcast message
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Send an error broadcast message
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent onComplete = new Intent();
                        onComplete.setAction(ACTION_PLAYLIST_LOADED);
                        onComplete.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        onComplete.putExtra(EXTRA_FILENAME, filename);
                        onComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(onComplete);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left. That is STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent onComplete = new Intent();
                    onComplete.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    onComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    onComplete.putExtra(EXTRA_STATUS, status.name());
                    onComplete.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(onComplete);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                final Playlist playlistToBeExpanded = currentPlaylist;

                if(playlistToBeExpanded != null) {
                    Playlist playlist = null;
                    String playlistId = playlistToBeExpanded.id;
                    Playlist expandedPlaylist = null;
                    // retrieve extras
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename forces false, while a null filename leaves the
                    // boolean extra in charge.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER, false)
                            : false;

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send an error broadcast message
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                            if (expander != null) {
                                // Extras left at 0 are not valid resource ids, so getStringArray
                                // throws Resources.NotFoundException for them.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The source playlist's metadata is copied onto the expander so
                                // the built playlist keeps it.
                                expander.description = playlistToBeExpanded.description;
                                expander.album = playlistToBeExpanded.album;
                                expander.author = playlistToBeExpanded.author;
                                expander.imageUrl = playlistToBeExpanded.imageUrl;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                                playlist = expandedPlaylist;
                            }
                        }
                    }

                    // Checked after expand returns because a cancel from the main thread can
                    // arrive while expand is running.
                    if (expander != null && expander.isCancelled()) {
                        // The expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send an error broadcast message
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist object, while
                        // currentPlaylist and the broadcast use the expanded one.
                        AudioService.onPlaylistExpanded(playlistToBeExpanded);
                        if (playlist != null) {
                            Intent onComplete = new Intent();
                            onComplete.setAction(ACTION_PLAYLIST_EXPANDED);
                            onComplete.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            onComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(onComplete);
                        }
                        // Saving goes through savePlaylist, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Send an error broadcast message
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send an error broadcast message
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before queued intents are processed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the cancel arrives, while the worker may
                // still be busy with an earlier intent.
                cancelled = true;
                if(loader != null) {
                    // The loader is flagged through its state field; the worker's isCancelled
                    // checks then see the cancellation.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below and queued, but onHandleIntent
                // ignores it when it comes up.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

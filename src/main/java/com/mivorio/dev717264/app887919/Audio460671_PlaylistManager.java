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
 * Runs each start intent in turn on one worker thread. The status is kept both in a field and in
 * shared preferences, so the static helpers can report it without a service instance.
 */
public class Audio460671_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460671.PlaylistManager.";

    /*
      The `ACTION_LOAD` action tells the service to load the playlist from
      the file whose name is passed in the `EXTRA_FILENAME` extra.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /*
      The `ACTION_EXPAND` action tells the service to expand the shared playlist with
      the items from the string-array resources named by the `EXTRA_FILES_RES_ID`,
      `EXTRA_TITLES_RES_ID`, `EXTRA_DESCRIPTIONS_RES_ID` and `EXTRA_TRACK_TYPES_RES_ID`
      extras. The expanded playlist is announced in the `BROADCAST_PLAYLIST_EXPANDED`
      broadcast.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /*
      The `ACTION_SAVE` action tells the service to save the shared playlist to a file
      whose name is passed in the `EXTRA_FILENAME` extra.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /*
      The `ACTION_CANCEL` action tells the service to stop its current activity.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
      The `EXTRA_FILENAME` extra provides the name of the file containing the playlist to load,
      or to use when saving the playlist.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

    /*
      The `EXTRA_MAX_AGE_MILLISECS` extra provides the maximum age in milliseconds of the
      playlist file to load. A value of zero or less accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
      The `EXTRA_FILES_RES_ID`, `EXTRA_TITLES_RES_ID`, `EXTRA_DESCRIPTIONS_RES_ID` and
      `EXTRA_TRACK_TYPES_RES_ID` extras identify string-array resources with item files, titles,
      descriptions and track types, to use when the PlaylistManager is told
      to `ACTION_EXPAND` a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
      The `EXTRA_SAVE_AFTER_EXPANDING` extra secified whether the PlaylistManager should save
      the playlist to file (named by the `EXTRA_FILENAME` extra) after finsishing expanding
      the playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
      The `EXTRA_STATUS` extra provides the status of the PlaylistManager. It is the name
      of a `PlaylistStatus` value (i.e. LOADING, EXPANDING, etc.).
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /*
      The `EXTRA_PLAYLIST_ID` extra provides the id of a playlist in the
      `BROADCAST_PLAYLIST_LOADED`, `BROADCAST_PLAYLIST_EXPANDED` and `BROADCAST_ERROR` broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    /*
      The `BROADCAST_PLAYLIST_LOADED` broadcast tells the app that the playlist file, whose
      name is passed in the PlaylistManager.EXTRA_FILENAME extra, has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /*
      The `BROADCAST_PLAYLIST_EXPANDED` broadcast tells the app that the playlist, whose ID
      is passed in the PlaylistManager.EXTRA_PLAYLIST_ID extra, has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /*
      The `BROADCAST_PLAYLIST_SAVED` broadcast tells the app that the playlist file, whose
      name is passed in the PlaylistManager.EXTRA_FILENAME extra, has been saved. Note that
      the playlist may also have been expanded.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /*
      The BROADCAST_ERROR broadcast tells the app that an error has occurred.
      The main function of the broadcast is the information in the
      `PlaylistManager.EXTRA_STATUS` extra. In particular, this extra may have
      one of the values listed below:

      * `PlaylistStatus.CANCELLED_LOADING`. Loading the playlist was cancelled.

      * `PlaylistStatus.CANCELLED_EXPANDING`. Expanding the playlist was cancelled.

      * `PlaylistStatus.ERROR_LOADING`. An error occurred loading the playlist. The name of
      the file containing the playlist is in the `PlaylistManager.EXTRA_FILENAME` extra.

      * `PlaylistStatus.ERROR_SAVING`. An error occurred saving the playlist to a file.
      The name of the file is in the `PlaylistManager.EXTRA_FILENAME` extra.

      * `PlaylistStatus.ERROR_EXPANDING`. An error occurred expanding the playlist.
      The ID of the playlist, if any, is in the `PlaylistManager.EXTRA_PLAYLIST_ID` extra.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /*
      The BROADCAST_PLAYLIST_NOT_LOADED broadcast tells the app that no
      playlist could be loaded from the file
      named by `PlaylistManager.EXTRA_FILENAME`. The file might not exist,
      might be too old or might not be readable. The status is in
      `PlaylistManager.EXTRA_STATUS`.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Null until onCreate runs. Every broadcast below depends on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio460671_PlaylistManager() {
        super("Audio460671_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, so any file age is accepted. If the extra were left out,
     * onHandleIntent would fall back to one day.
     */
    static Intent buildLoadIntent(Context context, String playlistFile) {
        Intent ret = new Intent(ACTION_LOAD, null, context,
                Audio460671_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, playlistFile);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return ret;
    }

    /**
     * Returns null when the file is missing, too old, unreadable, or its loader was cancelled or
     * failed. A cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before open(), so time spent opening the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a timestamp 90,000,000 ms before now with a maximum of
                    // 86,400,000 ms gives STALE. A timestamp in the future gives a negative age.
                    long playlistAge = now - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future.
                    if (maxAgeMillis <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first. A missing file reports NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string must be a PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match the ones saveStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460671.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    /**
     * Static, so it outlives each service instance within the process. LOAD and EXPAND set it;
     * EXPAND and SAVE read it.
     */
    private static Playlist sharedPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name reports ERROR_SAVING without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in the loader field, so onDestroy and onStartCommand can see it
            // while it saves.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Must run before broadcastError, which copies this field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460671.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit() writes synchronously, so a readStatus call made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null file name or playlist id is left out of the intent rather than sent as an empty
     * extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Like the helpers below, this reports the last persisted status, not whether a service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A loader that is reading or writing under any
        // other status is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isRunning() ||
                        expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24 * 60 * 60000 = 86,400,000
                // ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    playlist = loadPlaylist(playlistFile, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = sharedPlaylist;
                if (playlist != null) {
                    // Kept so that error broadcasts name the playlist as it was before expansion.
                    String oldPlaylistId = playlist.id;
                    // Each resource id defaults to 0. All four must name string-array resources,
                    // or getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the file name is not the empty
                    // string.
                    boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (playlist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it
                            // mid-expansion. It inherits the source playlist's artist, image,
                            // album and description.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] typeNames = rsrc.getStringArray(typesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.description = playlist.description;
                                playlist = expander.expand(files, titles, descriptions, typeNames).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel during expansion discards the expanded result and reports
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sharedPlaylist);
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the intent goes to broadcaster, so
                                // getSharedPlaylist() returns the playlist whose id the intent
                                // carries.
                                sharedPlaylist = playlist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                            // Runs after the expanded broadcast. A failed save reports its own
                            // ERROR_SAVING error without undoing EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then replaces this with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Cancel is handled here on the main thread, because onHandleIntent works through queued
     * intents one at a time and would see the cancel only after the current work ended. The cancel
     * intent is still queued by super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The flags set above stop the running work; the service then shuts down once queued
            // intents are handled.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

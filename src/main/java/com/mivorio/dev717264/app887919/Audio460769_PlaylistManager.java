/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and checks its age. EXPAND builds a full playlist from string-array
 * resources around the current shared playlist. SAVE writes the shared playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it from any context. Results reach other
 * components through the static shared playlist and local broadcasts; a CANCEL intent is acted on
 * in onStartCommand on the main thread, which flags the loader and expander the worker is using.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460769_PlaylistManager extends IntentService {

    /**
     * Actions of the local broadcasts this service sends; PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR is appended where each is sent.
     */
    private static final java.lang.String BROADCAST_PREFIX
            = "com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.";
    /**
     * Intent actions this service accepts; note that getActionPrefix returns a different string,
     * without the action segment.
     */
    private static final java.lang.String ACTION_PREFIX
            = "com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.action.";
    private static final java.lang.String PREFERENCE_NAME
            = "com.mivorio.dev717264.app887919.Audio460769.PlaylistManager";
    /**
     * Unlike the other prefixes this one has no Audio460769 segment, so senders and receivers must
     * build extra keys from exactly this string.
     */
    private static final java.lang.String EXTRA_PREFIX
            = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Age limit for a loaded file, in milliseconds; zero or less turns the age check off in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The single key under which setStatus stores the status enum's name.
     */
    private static final String STATUS_KEY = "STATUS";

    // The most recently loaded or expanded playlist.
    private static Playlist sharedPlaylist = null;

    // The current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Make sure playlist loader and expander are available for access in
    // onDestroy() to cancel when destroyed/stopped.
    private volatile boolean cancelled;
    /**
     * Also used by savePlaylist, which is why onDestroy leaves it alone while the status is
     * SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Stays set after an EXPAND finishes, and the LOAD branch also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate; broadcasts sent through it reach only receivers registered in this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460769_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio460769_PlaylistManager");
    }

    /*
     * Create an intent to load the playlist with the file name specified.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio460769_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
        // the LOAD branch would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*
     * Loads a playlist from the file with the given name. Uses the loader field so we can cancel
     * the operation if the IntentService is destroyed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        // Returns null if the playlist could not be loaded
        Playlist newPlaylist = null;
        // Stored in the field before load runs, so that onStartCommand or onDestroy on the main
        // thread can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancel, status is left at the caller's LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return newPlaylist;
                }
                // Example: the file was saved at T and now is T + 3,600,000 (one hour); with
                // maxAgeMillis = 86,400,000 the playlist is read. A timestamp later than now gives
                // a negative age, which counts as stale unless the limit is zero or less.
                long ageMillis = now - loader.timestamp;
                // Only use the saved playlist if it's not older than the maximum age.
                if ((maxAgeMillis <= 0) || (ageMillis >= 0) && (ageMillis <= maxAgeMillis)) {
                    // The playlist data is read only after the age has been accepted.
                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Preload the playlist for use by other activities
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    // Null is returned, so the caller broadcasts PLAYLIST_NOT_LOADED with status
                    // STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it; a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /*
     * Read the current playlist status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text matches no constant.
            value = PlaylistStatus.valueOf(status);
        }
        return value;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.";
    }

    static void setPlaylist(Playlist newPlaylist) {
        // Replaces the shared reference for every caller. A null clears it, and a later EXPAND or
        // SAVE then reports an error.
        sharedPlaylist = newPlaylist;
    }

    /*
     * Saves a playlist to the file with the given name. Uses the loader field so we can
     * cancel the operation if the IntentService is destroyed.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
        // ERROR broadcast carrying the given file name.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // The status is SAVED before the broadcast, so receivers that call isSaving see
                // the save as finished.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                // After logging, control falls through to the error path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy; the stored copy feeds the static readers
        // in other components.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Saves the playlist status in the shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before the worker moves on
                // to the next step.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the last status set, so every caller sets the error status before calling this.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it works from any component and not only from this service
        // instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as loading here, and in isSaving it counts as saving too.
        return (currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped during a save, so a file write still in progress is not cut off when the service
        // stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Once marked, the loader reports isCancelled, and loadPlaylist returns null without
            // changing the status.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Called when a new intent has been sent to start the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work starts, so isLoading returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always passes 0, which
                // means no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty name never reaches the loader; receivers get ERROR with
                // status ERROR_LOADING.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // A cancel from onStartCommand can arrive at any point during loadPlaylist. Any
                // one of these flags turns the result into CANCELLED_LOADING, even if a playlist
                // was read.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on a successful, uncancelled load.
                            setPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Set after loadPlaylist, which leaves a cancelled load at LOADING, so the
                    // ERROR broadcast carries CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isLoading, isSaving and isExpanding all return true while
                // expanding.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps this expand on one playlist even if setPlaylist is called
                // meanwhile.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each id names a string array resource; the four arrays are handed to expand
                // together.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null name passes this check; savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this intent ran stops the expand before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // A local copy of the volatile field, so the same object is both
                            // configured and expanded.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.album = playlist.album;
                            currentExpander.author = playlist.author;
                            currentExpander.imageUrl = playlist.imageUrl;
                            currentExpander.genre = playlist.genre;
                            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Expanding can be cancelled from the main thread while expand runs; the cancel
                // outranks any result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one before receivers are told its
                    // id.
                    setPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);

                    // The save runs only after the EXPANDED broadcast; the status then moves to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; if none is shared, the result
                // is ERROR_SAVING and an ERROR broadcast.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would reach it only after the
            // current intent's work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which then runs onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

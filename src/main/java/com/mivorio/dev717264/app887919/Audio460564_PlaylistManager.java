/*
 * Loads, expands and saves a playlist on the service's worker thread, reporting each outcome as a
 * local broadcast and recording progress as a PlaylistStatus in both a field and a private
 * SharedPreferences file. onHandleIntent picks a branch by intent action: loading goes through
 * loadPlaylist, expanding builds a PlaylistExpander from string-array resources, and saving goes
 * through savePlaylist, which the expand branch can also call. The static currentPlaylist is
 * shared state: expand and save read it, and a successful load or expand replaces it. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the worker and cancels
 * any live loader or expander. Static helpers let other components read the stored status and
 * build a load intent.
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

public class Audio460564_PlaylistManager extends IntentService {
    /**
     * The four ACTION_ strings choose the branch in onHandleIntent; ACTION_CANCEL is also checked
     * in onStartCommand, so it acts before earlier queued work has finished.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED also carry EXTRA_STATUS with the status name at send time.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.broadcast.ERROR";
    /**
     * The *_RES_ID extras are string-array resource ids read by the expand branch; a missing one
     * reads as 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * setStatus stores the status name here under PREFS_KEY_STATUS, and readStatus parses it back,
     * so the two keys must stay in step.
     */
    private static final String PREFS_STATUS_FILE = "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while the
     * worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance and is read by other classes
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by handleActionCancel; nothing shown clears it, so once set it cancels every later
     * load or expand handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * The prefix shared by the ACTION_ and BROADCAST_ constants; the EXTRA_ constants use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460564.PlaylistManager.";
    }

    public Audio460564_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio460564_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader wraps the playlist being written, so it is left alone; an expander
        // that is pending or running is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start before the intent joins the queue,
        // so a cancel can reach a loader or expander the worker is still using; the intent still
        // goes on to onHandleIntent, where ACTION_CANCEL does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                handleActionCancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null filename leaves EXTRA_FILENAME out of the error broadcast; an empty one
                // sends it as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins even if a playlist was read: it is dropped, and
                // currentPlaylist is not replaced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else    {
                    // loadPlaylist has already set the status (STALE, NOT_FOUND or ERROR_LOADING),
                    // and it is sent in EXTRA_STATUS.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the branch works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // When cancelled with no current playlist this returns nothing early;
                // expandedPlaylist stays null and the code below reports ERROR_EXPANDING.
                if (cancelled) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes id and name here; the other metadata is copied from
                        // the source playlist before expanding.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.copyright = playlist.copyright;
                            // The four arrays come from the resource ids in the intent and are
                            // handed to expand together.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands during expand outranks a built result, which is then
                // discarded.
                if (playlist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order matters: the status is stored, AudioService is told, then
                    // broadcastPlaylistExpanded replaces currentPlaylist, and only then is the
                    // expanded playlist saved under the same filename.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null one leads savePlaylist to report
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // Replaces the loader field so handleActionCancel and onDestroy can reach this load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // Taken before the file is opened, so time spent loading does not add to the age.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled open returns null and leaves the status at LOADING; a failed one sets
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A saved playlist older than the allowed age is not used
                final long age = start - loader.timestamp;
                // A max age of 0 or less turns the check off. Example: start 10,000,000 and
                // timestamp 9,000,000 give age 1,000,000, within the default 86,400,000, so the
                // file is used; a timestamp later than start gives a negative age and counts as
                // STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // Read only after the age check passes, so a stale file's contents are never
                // parsed.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass; reversed,
            // this branch could not be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void handleActionCancel() {
        // Sets the flag first so the worker's checks see it even if no loader or expander exists
        // yet.
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy.
        stopSelf();
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Defaults to UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_STATUS_FILE, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the stored status rather than an instance field, so callers need no running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio460564_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any missing input is reported as ERROR_SAVING with no attempt to write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Stored again because the expand branch calls this while the status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new loader that replaces the field; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller sets the status before sending.
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending so a receiver that calls getCurrentPlaylist sees the
            // expanded playlist.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a non-null playlist becomes current; a load that returns null keeps the
            // previous one.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell why nothing loaded from this status name.
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored as well as kept in the field, so static readers in other components see the
        // change.
        putStatus(PREFS_KEY_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences statusPrefs = getSharedPreferences(PREFS_STATUS_FILE, MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor e = statusPrefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                e.commit();
            }
        }
    }
}

/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it to a file. It handles one queued intent at a time on a
 * worker thread. Each step records a PlaylistStatus both in a field and in SharedPreferences, so
 * other components can query progress through the static status helpers. Each outcome is reported
 * with a local broadcast. Loaded or expanded playlists go into a static field that expand and save
 * both read, so a load or setCurrentPlaylist must come first. A cancel intent is intercepted
 * before queuing and stops the running loader and expander.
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
 * <p/>
 */
public class Audio460650_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a prefix without the Audio460650 segment, so getPrefix matches the action and
     * preference names but not these keys.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file holding the last status under PREF_STATUS as the enum constant's name.
     */
    private static final String PREF_NAME = "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance and stays readable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent and never cleared in this class; a new service instance starts
     * with false.
     */
    private volatile boolean cancelled;

    public Audio460650_PlaylistManager() {
        super("Audio460650_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the stored preference is left as is until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
     * extra gets onLoad's one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460650_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or reading
     * throws. A cancelled header sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            // The time is taken before loading, so the age is measured against the moment the load
            // began.
            final long currentTimeMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with a timestamp 90000 ms before now and a max age of 60000, the age is
            // 90000 > 60000, so the result is STALE. A timestamp in the future gives a negative
            // age, which is also STALE. A max age of 0 or less skips the check.
            long playlistAge = currentTimeMillis - playlistStore.timestamp;
            if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is stored and AudioService is told before onLoad sends the loaded broadcast.
            playlist = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
            setStatus(errorStatus);
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status, so it works while the service is not running. It returns whatever
     * was written last, including an in-progress value such as LOADING. valueOf throws if the
     * stored name is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
     * A successful save stores SAVED and then sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Writes the field and the preference together. sendErrorBroadcast reads the field, so the
     * failure status must be set before that call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value once this
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, which tells receivers which failure or
     * cancellation occurred.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
     * can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Don't interrupt saves
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Only one action runs at a time, in arrival order. A CANCEL intent reaching here does
        // nothing further.
        if (ACTION_LOAD.equals(action)) {
            onLoad(intent);
        } else if (ACTION_EXPAND.equals(action)) {
            onExpand(intent);
        } else if (ACTION_SAVE.equals(action)) {
            onSave(intent);
        } else if (ACTION_CANCEL.equals(action)) {
            // nothing to do here, just need to stop service - see onStartCommand
        }
    }

    private void onLoad(Intent intent) {
        // LOADING is stored before the filename is checked, so a rejected request still ends with
        // ERROR_LOADING stored.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day in milliseconds when the extra is absent; createLoadIntent sets it
        // to 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(filename, null);
            return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after loadPlaylist returns, so a cancel that arrives mid-load replaces whatever
        // status the load set with CANCELLED_LOADING. This happens even if a playlist was read. An
        // expander left over from an earlier expand on this instance counts as well.
        if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
            // Cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
            return;
        }
        if (playlist == null) {
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only after a successful, uncancelled load.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    private void onExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of the shared playlist; a fresh expander is built from its id and
        // name below.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
        }
        final String playlistId = playlist.id;
        // Each id must name a string-array resource. The default of 0 applies when an extra is
        // absent.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: with an empty filename the flag is ignored and nothing is saved. With a null
        // filename and the flag set, a save is attempted, and savePlaylist rejects it with
        // ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist newPlaylist = null;
        if (cancelled) {
            // Service is being destroyed
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
        } else {
            final Resources resources = getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Metadata not passed to the constructor is copied over so the expanded
                    // playlist keeps it.
                    playlistExpander.author = playlist.author;
                    playlistExpander.description = playlist.description;
                    playlistExpander.album = playlist.album;
                    playlistExpander.imageUrl = playlist.imageUrl;
                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        // A cancel from onStartCommand or onDestroy during expand is only noticed here, after
        // build has returned.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            // Service is being destroyed
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
        }
        if (newPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before currentPlaylist changes and before the expanded
        // broadcast goes out.
        AudioService.onPlaylistExpanded(playlist);
        if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // From here on, getCurrentPlaylist and later saves see the expanded playlist.
            currentPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
        // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first and then
        // either PLAYLIST_SAVED or ERROR.
        if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
        }
    }

    private void onSave(Intent intent) {
        // Saves whatever playlist is current. A null playlist or filename becomes ERROR_SAVING
        // inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

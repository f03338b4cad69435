/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each outcome is reported as an in-process local broadcast, and each status change is also
 * persisted to shared preferences so other components can poll it through loadStatus. The static
 * lastPlaylist passes work between requests: a load or expand stores its result there, and later
 * expand and save requests read it, so an expand needs a prior load or a setLastPlaylist call.
 * Cancel requests are caught in onStartCommand on the main thread, which is why the loader,
 * expander and flag fields are volatile.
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
 * IntentService queues the intents and handles them in order on one worker thread, so two load,
 * expand or save operations never overlap inside one instance.
 */
public class Audio460760_PlaylistManager extends IntentService {
    /**
     * Event emitted when a playlist is loaded
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Event emitted when a playlist is not loaded
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Event emitted when a playlist is expanded
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Event emitted when a playlist is saved
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An error occurred
     */
    public static final String ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.broadcast.ERROR";

    /**
     * Status from a playlist manager event
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * The playlist ID
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Action to load playlist
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.LOAD";

    /**
     * Action to expand playlist and maybe save it
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.EXPAND";

    /**
     * Action to save playlist
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.SAVE";

    /**
     * Cancel current playlist operation
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.action.CANCEL";

    /**
     * The playlist filename
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of a playlist to load (in millisecs)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Indicates whether a newly-expanded playlist should be saved
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ID for array of files
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID for array of media titles
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID for array of media descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID for array of track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preference key holding the current status
     */
    public static final String EXTRA_STATUS_NAME = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist; broadcasts carry only the playlist id, so receivers
     * fetch the object from here.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reports whatever value it holds.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and every save, so after a save it wraps the saved playlist rather
     * than the last loaded one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; both the load and expand branches check it.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
     * onHandleIntent would fall back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460760_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The trailing dot is stripped wherever this is used as the shared preferences file name.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460760.PlaylistManager.";
    }

    /**
     * Broadcasts a playlist loaded event
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the playlist before sending, so a receiver that reacts to the broadcast can
        // already read it via getLastPlaylist.
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playlist saved event
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a playlist not loaded event
     */
    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name string, which receivers can turn back into a PlaylistStatus with
        // valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Broadcasts a playlist expanded event
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error event
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field rather than a parameter, so every caller sets the status first.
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
     * Loads the specified playlist, skipping the load if the playlist is too old
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the file loads and is fresh enough; otherwise it returns
        // null with the reason left in status (ERROR_LOADING, STALE, NOT_FOUND), or with status
        // unchanged on a cancel.
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns without changing status, so it stays at whatever the caller set,
                // LOADING for a load request.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAge 86400000 and a file written 90000000 ms before now gives age
                // 90000000, so the status becomes STALE and null is returned. A negative age, from
                // a timestamp ahead of the clock, is rejected unless maxAge is 0 or less.
                long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service receives the playlist before the caller broadcasts the
                    // load.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the given playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast that has no playlist id.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy leaves this loader alone while status is SAVING, so tearing the service
            // down does not mark an in-progress save cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        }
    }

    /**
     * Store a preference containing the file status
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {
        // The file name is the prefix without its final dot; loadStatus must build the same name
        // to read what is written here.
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a loadStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Set the current status
     */
    private void setStatus(PlaylistStatus status) {
        // Every status change updates both the in-memory field and the persisted preference.
        this.status = status;
        saveStatusPreference(EXTRA_STATUS_NAME, status);
    }

    /**
     * Reads the persisted status, which can come from an earlier service instance; it is UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(EXTRA_STATUS_NAME)) {
                status = PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as saving because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, since the expand branch works from a loaded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets callers seed the playlist that a later expand or save request will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio460760_PlaylistManager() {
        super(Audio460760_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, so every broadcast helper can rely on it;
        // broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load saved playlist
                setStatus(PlaylistStatus.LOADING);
                // An empty or missing filename fails before any loader is created, so the
                // cancellation checks below are never reached.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the fallback when the extra is absent; createLoadIntent always
                // supplies 0.
                long savedMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, savedMaxAge);
                    // The expander is checked too because the field keeps the expander from an
                    // earlier expand, so a cancelled expand also reports later loads in this
                    // instance as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status passed on is the reason set by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename, status);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the last loaded or expanded playlist, not from a file.
                Playlist playlist0 = lastPlaylist;
                if (playlist0 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist0.id;
                    // The four resource IDs name string arrays that are read in parallel by the
                    // expander; 0 is the value used when an extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the save flag. A null filename
                    // passes this first test, so with the flag true savePlaylist is still called
                    // and ends in ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename);
                    if (savePlaylist && !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = false;
                    }
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist0.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's id and name; title, author,
                            // description and image URL are copied below, so the result keeps the
                            // same identity and metadata.
                            expander = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist0.title;
                                expander.author = playlist0.author;
                                expander.description = playlist0.description;
                                expander.imageUrl = playlist0.imageUrl;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the work, so a cancel that arrives mid-expand is reported as
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is handed the source playlist, while the broadcast
                        // carries the expanded one, which also becomes lastPlaylist.
                        AudioService.onPlaylistExpanded(playlist0);
                        broadcastPlaylistExpanded(playlist);
                        // Saving comes after the expanded broadcast, so receivers see the expanded
                        // event before the saved or error event.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever lastPlaylist holds at this point; savePlaylist sets SAVING again
                // or switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, onstartcommand will handle it
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy; the cancel intent itself is later ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marking the loader cancelled is what loadPlaylist and the load branch detect
                    // through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save under way is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and also committed to SharedPreferences,
 * so the static query methods can read it even when no instance exists. The outcome of each step
 * is announced as a local broadcast. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save actions then read, so a load or a setCurrentPlaylist
 * call must come first. A cancel intent is handled on the main thread in onStartCommand: it marks
 * the running loader or expander, and the worker checks those marks after each long step.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460752_PlaylistManager extends IntentService {
    // The playlist most recently loaded or expanded, shared by all instances of the service.
    private static Playlist currentPlaylist;
    /**
     * Name of the preference file that holds the persisted status; loadStatus and saveStatus must
     * use the same name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460752.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    // Volatile for use from other threads
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker thread reads it.
     */
    volatile private PlaylistLoader loader;
    /**
     * Set only by a cancel intent and read by the worker thread after loading and before
     * expanding.
     */
    volatile private boolean cancelled;
    volatile private PlaylistExpander expander;
    /**
     * Obtained in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460752_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio460752_PlaylistManager.class.getSimpleName());
    }

    // Builds an intent that loads the given file regardless of how old it is.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age, overriding the one-day
        // default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * If mustBeFresh is positive and the Playlist could be loaded, but it was saved more than mustBeFresh
     * milliseconds ago, then the playlist is not returned.
     *
     * @param filename    the filename
     * @param mustBeFresh the maximum age in milliseconds, or 0 for any age
     * @return the Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long mustBeFresh) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long loadStarted = System.currentTimeMillis();

                loader.load(Audio460752_PlaylistManager.this, filename);
                // It may have been cancelled.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If there's no error message, the Playlist was saved and loaded, but needs to be fresh?
                    long loadedAt = loader.timestamp;
                    // Age of the saved file in milliseconds when loading began. For example, a
                    // start of 1,000,000 and a saved timestamp of 900,000 give 100,000, which is
                    // accepted under the 86,400,000 default. A timestamp later than the start
                    // gives a negative age, which counts as stale unless mustBeFresh is 0 or less.
                    long loadTime = loadStarted - loadedAt;

                    if (mustBeFresh <= 0 || (loadTime >= 0 && loadTime <= mustBeFresh)) {
                        // The playlist is read only once it is known to be fresh enough, so a
                        // stale file is never parsed and the method returns null.
                        playlist = loader.readPlaylist(Audio460752_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that has not failed falls through with no status set
                    // here; onHandleIntent detects the cancel and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last saved status from the preferences.
     *
     * @param context the context
     * @return the PlaylistStatus
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // The stored string must match a PlaylistStatus constant name, because valueOf throws
            // IllegalArgumentException for an unknown name.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static query that reads the preferences right
                // afterwards sees the new status.
                editor.commit();
            }
        }
    }

    // Prefix of this service's actions and broadcasts.
    public static String getPrefix() {
        // Action and broadcast names are built from this prefix, while extra keys use a separate
        // fixed namespace.
        return "com.mivorio.dev717264.app887919.Audio460752.PlaylistManager.";
    }

    private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000, which is one day, applied when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING and a
        // broadcast is sent, instead of attempting a write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced here, so a later cancel or onDestroy acts on this save loader;
        // onDestroy skips it while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio460752_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before the broadcast goes out, so a receiver that calls
            // getCurrentPlaylist sees the playlist just loaded.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns why nothing was loaded from the status that loadPlaylist set, such
        // as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces currentPlaylist before receivers are
            // notified.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status so receivers can tell which step
        // failed; the filename and playlist id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // This updates the state and persists it to the preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the write to preferences, so in-process readers see the
        // change even before the commit finishes.
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Get the current playlist: may be null
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the expanding running?  Can be used even when the service is dead.
     *
     * @param context Context for getting prefs
     * @return Whether the expanding is running
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than an instance field, because no service instance
        // may exist.
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the loading or expanding running?  Can be used even when the service is dead.
     *
     * @param context Context for getting prefs
     * @return Whether the loading or expanding is running
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the saving or expanding running?  Can be used even when the service is dead.
     *
     * @param context Context for getting prefs
     * @return Whether the saving or expanding is running
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while it is saving.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is marked cancelled; the worker
            // thread notices this after load returns.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // The expander is cancelled whatever the status, including during a save that follows
            // an expansion.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true from the moment the request starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The freshness limit defaults to one day; createLoadIntent overrides it with 0.
                final long mustBeFresh = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, mustBeFresh);
                // Oops.  This could take some time and the loading may have been cancelled!
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    broadcastNotLoaded(filename);
                } else {
                    broadcastLoaded(filename, playlist);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Playlist sourcePlaylist;
                Playlist playlist;
                String filename;
                boolean saveAfterExpanding;
                // Expansion always starts from the shared currentPlaylist. If nothing was loaded
                // or set, the action ends with ERROR_EXPANDING and a broadcast that has neither a
                // filename nor an id.
                sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = sourcePlaylist.id;
                }
                // Each extra is a resource id of a string array; the four arrays are passed to the
                // expander together.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // requests a save, which savePlaylist then reports as ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = null;
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the source playlist's descriptive fields so
                                // the built playlist keeps them.
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    broadcastExpanded(playlist);
                    // The save runs only after the EXPANDED broadcast has been sent and uses the
                    // newly built playlist, not the source.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel can reach work
            // that is already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any running load or expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the running loader or
                // expander again.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

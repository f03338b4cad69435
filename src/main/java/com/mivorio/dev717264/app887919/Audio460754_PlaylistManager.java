/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to in-app listeners through LocalBroadcastManager broadcasts.
 * Each step records a PlaylistStatus in the volatile field and in private SharedPreferences, so
 * static helpers such as isBusy and isSaving can query the state from any context without a
 * service instance. The loaded or expanded playlist is kept in a static field shared with
 * getCurrentPlaylist and setCurrentPlaylist, so ACTION_EXPAND and ACTION_SAVE work on whatever an
 * earlier load, expansion or setter call left there. Cancellation arrives through onStartCommand
 * on the main thread, which flags the running loader or expander while the worker is still busy
 * with it.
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

public class Audio460754_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL      = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE        = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD        = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND      = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_ERROR    = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_LOADED   = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_SAVED    = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_LOADED   = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a prefix without Audio460754, unlike the actions and getPrefix, so senders
     * and receivers must use these constants rather than build keys from getPrefix.
     */
    final static String EXTRA_STATUS              = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID         = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILENAME            = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID        = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID       = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The only key written to the PREFS_NAME file; it holds the name of a PlaylistStatus constant.
     */
    final static String STATUS_KEY              = "STATUS";
    final static String PREFS_NAME              = "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is what the static getter and setter share
     * with the expand and save jobs.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced by each load and save job on the worker thread, and marked cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and checked by the load and expand paths; a load or expansion
     * handled after it is set is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio460754_PlaylistManager() {
        super("Audio460754_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the freshness check in loadPlaylist, so any readable saved
     * playlist counts as FRESH; without this extra onHandleIntent would default to one day.
     */
    static Intent loadIntent(final Context packageContext, final String pathName) {
        final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio460754_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null with the
     * status at STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String pathName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load, not
                // from its end.
                final long currentTimeMilliseconds = System.currentTimeMillis();
                loader.load(this, pathName);
                // A cancelled loader returns null and leaves the status at LOADING. The caller
                // decides whether it was a cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loader failed or cancelled
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the default one-day limit of 86,400,000 ms and a timestamp
                    // 10,000 ms old, the age is 10,000 and the playlist is FRESH; a timestamp in
                    // the future gives a negative age, which is STALE unless the limit is 0 or
                    // less.
                    final long ageMilliseconds = currentTimeMilliseconds - loader.timestamp;
                    if ((maxAgeMilliseconds <= 0L) || ((ageMilliseconds >= 0L) && (ageMilliseconds <= maxAgeMilliseconds))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notified before onHandleIntent stores the playlist in currentPlaylist
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460754.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path ends with ERROR_SAVING and an error broadcast
     * without touching storage; otherwise the status moves SAVING, then SAVED or ERROR_SAVING,
     * with a matching broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String pathName) {
        if ((playlist == null) || (pathName == null) || ("".equals(pathName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, pathName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(pathName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(pathName, null);
                }
            }
        }
    }

    /**
     * The field is set before anything else because broadcastError reads it for EXTRA_STATUS; the
     * preference copy serves the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(final String pathName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, pathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs; this blocks
     * only the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus first, since the broadcast carries whatever status the field
     * holds at this moment.
     */
    private void broadcastError(String pathName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (pathName != null) {
            intent.putExtra(EXTRA_FILENAME, pathName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts both here and in isBusy, so a caller sees the manager as busy and saving
     * throughout an expansion.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast finds broadcastManager
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone, so a save running when the service is destroyed
        // is not marked cancelled; a pending or running load or expansion is.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isBusy reports true for the whole load, including the
                // invalid-path case below.
                setStatus(PlaylistStatus.LOADING);
                final String pathName = intent.getStringExtra(Audio460754_PlaylistManager.EXTRA_FILENAME);
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the extra is
                // absent; loadIntent always sends 0.
                final long maxAgeMilliseconds = intent.getLongExtra(Audio460754_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if ((pathName == null) || ("".equals(pathName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathName, null);
                } else {
                    final Playlist playlist = loadPlaylist(pathName, maxAgeMilliseconds);
                    // Checked before the null test because a cancelled load also returns null; in
                    // the other order a cancellation would go out as PLAYLIST_NOT_LOADED with the
                    // status still LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathName, null);
                    } else if (playlist == null) {
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status at this point is STALE, NOT_FOUND or ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, pathName);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    } else {
                        if (playlist != null) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, pathName);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // All four ids must be in the intent: the default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, so
                    // with the flag set savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the job here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[]  filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry the playlist's settings over to the expander
                                expander.offset = playlist.offset;
                                expander.limit = playlist.limit;
                                expander.sortOrder = playlist.sortOrder;
                                expander.flags = playlist.flags;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled while running is
                    // reported as CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Replaced before the broadcast and the optional save, so receivers
                            // and ACTION_SAVE see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentExpanded.putExtra(Audio460754_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Runs after EXPANDED is stored; savePlaylist then moves the status on to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; with no current playlist or no
                // filename it ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job the worker is running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even when more intents are still
                // queued.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

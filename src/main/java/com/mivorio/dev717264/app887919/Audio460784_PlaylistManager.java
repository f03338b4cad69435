/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to private SharedPreferences, so the static helpers can check progress from any
 * context without a service instance. The loaded or expanded playlist is kept in a static field,
 * which callers reach through getCurrentPlaylist and setCurrentPlaylist. Save and expand work on
 * whatever that field holds. A cancel arrives through onStartCommand on the main thread, and the
 * worker sees it through a volatile flag and the loader and expander states.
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

public class Audio460784_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns this root, not ACTION_PREFIX, so callers get the part shared by both
     * actions and broadcasts.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev717264.app887919.Audio460784.PlaylistManager.";
    /**
     * Preferences file whose only entry in this class is the status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460784.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The broadcast names below are public so receivers outside this class can filter on them.
     */
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age used by a load intent that carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; later expand and save requests read it from here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by the worker for each load or save and cancelled from the main thread in
     * onStartCommand or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset here, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    public Audio460784_PlaylistManager() {
        super("Audio460784_PlaylistManager");
    }

    /**
     * Convenience method to create an Intent using {@link #ACTION_LOAD}
     *
     * @param ctx      A context
     * @param filename The filename to load the playlist from
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // read.
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio460784_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns the playlist only when the stored copy is fresh; every other outcome returns null
     * and is reported only through status. Example: with maxAgeMilliSec 86,400,000 and a loader
     * timestamp two days before now, age is 172,800,000, which is over the limit, so the status
     * becomes STALE and null is returned; a timestamp later than now also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSec) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;

            try {
                // Taken before the load so the time spent reading is not added to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING here, and
                // the caller turns it into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

            return playlist;
        }

        return null;
    }

    /**
     * Gives UNKNOWN when nothing has been stored; the stored text must be a PlaylistStatus
     * constant name, as putStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio460784_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy read by readStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus in this process right
     * after sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a service instance, so they work from
     * any ContextWrapper whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created. Here we'll do initializations
     * that only have to be done once, and not every time the service handles
     * a different command.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Service destructor. Here we'll release any reserved resources
     */
    @Override
    public void onDestroy() {
        // a save in progress is not interrupted
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, an expander is cancelled even while a save is in progress.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This is the handler for all incoming intents
     *
     * @param intent  The intent that will have, among other things, the action
     *                and the parameters marked through the EXTRA_*
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final Playlist playlist;

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a missing filename shows
                // as loading briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a load accepts files up to one day old; createLoadIntent
                // sends 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and never becomes currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast that the playlist has loaded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // load keeps the previous playlist for expand and save.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // broadcast that the playlist couldn't be loaded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which tells receivers why nothing was loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already in currentPlaylist, so a load or
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four resource ids default to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expandedPlaylist;
                // A cancel that arrived before this point stops the expansion before any expander
                // is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] desc = resources.getStringArray(descResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Title, description, genre and extras are carried over from the
                            // current playlist to the builder alongside the expanded tracks.
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expander.extras = playlist.extras;
                            expandedPlaylist = expander.expand(files, titles, desc, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // An expander cancelled during expand takes precedence over its result, so a
                // cancelled run neither replaces currentPlaylist nor saves.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // broadcast that the playlist has expanded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (save) {
                            // Runs after EXPANDED is broadcast, so the status moves on to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this action is handled by onStartCommand()
            }
        }
    }

    /**
     * IntentService queues intents for one worker thread, but onStartCommand runs on the main
     * thread as each intent arrives, so a cancel reaches a load or expansion already in progress
     * instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}

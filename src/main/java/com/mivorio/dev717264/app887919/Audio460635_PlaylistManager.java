/*
 * An IntentService that loads, expands and saves one playlist, handling each queued intent in turn
 * on its worker thread and reporting each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so the static
 * helpers can read it from any ContextWrapper without a service instance. A loaded or expanded
 * playlist is stored in a static field. EXPAND and SAVE act on that stored playlist, not on data
 * carried in the intent. A CANCEL intent is acted on in onStartCommand on the main thread, where
 * it marks the running loader or expander as cancelled and stops the service.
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

public class Audio460635_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager";
    /**
     * Returns the preference name followed by a dot; the service opens its own preference file
     * with PREFS_NAME, without the dot.
     */
    public static String getPrefsName() { return PREFS_NAME + "."; }
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.CANCEL";
    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Status
    private static final String PREF_STATUS = "STATUS";
    /**
     * Read in onDestroy on the main thread while onHandleIntent writes it on the worker thread,
     * hence volatile; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Yields UNKNOWN when the file or the STATUS key is absent; otherwise parses the stored enum
     * name written by putStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences defPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((defPrefs != null) && defPrefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(defPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    /**
     * These helpers each read the persisted status afresh, so callers see the latest committed
     * value rather than this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        return ((getStatus(context) == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
    }
    /**
     * Set on the main thread by CANCEL and read on the worker thread; nothing in this class clears
     * it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can cancel
     * it; savePlaylist replaces it with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.ERROR";

    /**
     * Shared across service instances and callers; the broadcast senders replace it just before
     * announcing a loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets max age to 0, and loadPlaylist skips the staleness test when max age is not positive,
     * so a file of any age loads; the one-day default applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio460635_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio460635_PlaylistManager() {
        super("Audio460635_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because a queued intent would reach onHandleIntent only after the
        // running work ended; the intent is still passed to super and queued, but onHandleIntent
        // matches no action for it and ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, because status is SAVING, so the file write can run
        // to completion; loads and expansions still pending or running are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // All three cancel sources are checked, because CANCEL may have marked the
                    // loader after load returned, or marked an expander left from an earlier
                    // EXPAND on this instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoadedBroadcast(playlist, filename);
                    } else {
                        // The status tells receivers why nothing loaded. It is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist original = getCurrentPlaylist();
                if (original != null) {
                    // A missing resource-id extra gives 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfter can be true with
                    // null; savePlaylist then sets ERROR_SAVING and sends an error broadcast.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so that a CANCEL or onDestroy
                            // on the main thread can stop it mid-expansion.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's descriptive fields;
                                // only the track lists come from the resource arrays.
                                expander.description = original.description;
                                expander.imageUrl = original.imageUrl;
                                expander.author = original.author;
                                expander.link = original.link;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before result, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, and the broadcast that
                        // follows then makes result the current playlist, so the save below writes
                        // the expanded version.
                        AudioService.onPlaylistExpanded(original);
                        sendPlaylistExpandedBroadcast(result);
                        if (saveAfter)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at the time this intent runs, which may be a playlist
                // loaded or expanded by an earlier intent.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * commit writes synchronously, so the status is on disk before the broadcast that follows, and
     * receivers calling getStatus see the new value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences defPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (defPrefs != null) {
            SharedPreferences.Editor editor = defPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled and is fresh enough; otherwise
     * it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING on cancel,
     * which the caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so a slow load does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp two days old give age 172800000,
                    // which exceeds it, so STALE; a timestamp in the future gives a negative age
                    // and is also STALE.
                    if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping this playlist; since status is SAVING,
            // onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The current playlist is replaced before sending, so receivers that call getCurrentPlaylist
     * get the one named by the playlist id extra.
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast carries the current status, so callers set the failure status before calling;
     * filename and playlist id extras are omitted when null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

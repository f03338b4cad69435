/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Callers build intents such as
 * createLoadIntent, and onHandleIntent dispatches on the action to loadPlaylistFile, savePlaylist
 * or an expansion built from string-array resources. Every status change goes through setStatus,
 * which writes both a volatile field and private shared preferences, so static helpers like
 * getStatus can read it from any context. The last loaded or expanded playlist lives in a static
 * field, and broadcasts carry only its id and filename. Cancel requests arrive through
 * onStartCommand on the main thread and reach the worker through volatile fields.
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

public class Audio460569_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; PREFS_NAME below is the same text without the
     * trailing dot.
     */
    private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460569.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460569.PlaylistManager";

    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    /**
     * Shared-preferences key for the persisted status, not an intent extra.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String FILENAME_KEY = EXTRA_PREFIX + "extra.FILENAME";
    private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extras placed on outgoing broadcasts so receivers can tell which playlist or status they
     * refer to.
     */
    private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_KEY_ERROR = EXTRA_PREFIX + "extra.STATUS";

    private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_BROADCAST = PREFIX + "broadcast.ERROR";

    /**
     * Volatile because the main thread reads this in onDestroy while the worker thread changes it;
     * it mirrors the value persisted under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and checked by the worker between steps; nothing
     * here resets it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is what SAVE and EXPAND work on;
     * receivers fetch it through getCurrentPlaylist after a loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio460569_PlaylistManager() {
        super(Audio460569_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() {
        return Audio460569_PlaylistManager.PREFIX;
    }

    /**
     * A max age of 0 disables the freshness check in loadPlaylistFile, so a load started from this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio460569_PlaylistManager.LOAD_ACTION, null, context, Audio460569_PlaylistManager.class);
        intent.putExtra(Audio460569_PlaylistManager.FILENAME_KEY, filename);
        intent.putExtra(Audio460569_PlaylistManager.MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist is read: file missing, stale, failed, cancelled or an I/O
     * error, with the status recording which case it was. If the loader was cancelled without
     * failing, the status stays LOADING and the caller's cancellation check decides the outcome.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus stateOnException = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before load so the age compares against when loading began.
                long t1 = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = t1 - loader.timestamp;
                    // With the default 86,400,000 ms, a file stamped 2 hours before t1 has age
                    // 7,200,000 and is read; one stamped 30 hours back, or stamped after t1 so the
                    // age is negative, counts as STALE.
                    if (maxAgeMillis <= 0L || fileAge >= 0L && fileAge <= maxAgeMillis) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        stateOnException = PlaylistStatus.STALE;
                        setStatus(stateOnException);
                    }
                } else if (loader.hasFailed()) {
                    stateOnException = PlaylistStatus.ERROR_LOADING;
                    setStatus(stateOnException);
                }
            } catch (FileNotFoundException e) {
                stateOnException = PlaylistStatus.NOT_FOUND;
                setStatus(stateOnException);
            } catch (IOException e) {
                stateOnException = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                setStatus(stateOnException);
            }
        }

        return playlist;
    }

    /**
     * Any missing input or an IOException leaves savedOk false, so the failure path sets
     * ERROR_SAVING and broadcasts an error carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;

        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // A loader wrapping the playlist to save replaces the field, so onDestroy and a
                // cancel request now see this one; onDestroy skips cancelling it while the status
                // is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    savedOk = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audio460569_PlaylistManager.FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status name is read from the field at send time, so setStatus has to run before this for
     * receivers to see the failure reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_KEY_ERROR, status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The static playlist is set before sending so a receiver that calls getCurrentPlaylist gets
     * this playlist; playlist must be non-null because its id is read.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        localIntent.putExtra(FILENAME_KEY, filename);
        localIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistNotFound(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_KEY_ERROR, status.name());
        localIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like broadcastPlaylist, it replaces the static playlist before broadcasting, so later SAVE
     * or EXPAND requests act on the expanded list.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        localIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the worker moves to its
     * next step.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The field serves this instance, while the preference serves the static readers, which have
     * no service instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf expects the stored text to be a
     * PlaylistStatus constant name, as putStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts as loading here as well as in isSavingOrExpanding, so an expansion makes
     * both helpers return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled unless a save is in
        // progress, so a save is allowed to finish when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent has no max-age extra.
        final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored before the filename is validated, so for a moment even an
                // invalid request reports as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio460569_PlaylistManager.FILENAME_KEY);
                long maxAgeMillis = intent.getLongExtra(Audio460569_PlaylistManager.MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);

                // The flag, loader and expander are all checked, because a cancel from
                // onStartCommand may have hit any of them while the load ran.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    broadcastPlaylistNotFound(filename);
                } else {
                    broadcastPlaylist(filename, playlist);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist from an earlier load, so a LOAD has to
                // complete first or this ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = playlist.id;
                int filesResId = intent.getIntExtra(Audio460569_PlaylistManager.FILES_RES_ID_KEY, 0);
                int titlesResId = intent.getIntExtra(Audio460569_PlaylistManager.TITLES_RES_ID_KEY, 0);
                int descriptionsResId = intent.getIntExtra(Audio460569_PlaylistManager.DESCRIPTIONS_RES_ID_KEY, 0);
                int trackTypesResId = intent.getIntExtra(Audio460569_PlaylistManager.TRACK_TYPES_RES_ID_KEY, 0);
                String filename = intent.getStringExtra(Audio460569_PlaylistManager.FILENAME_KEY);
                // Only an empty filename turns saving off here; a null one passes, and then
                // savePlaylist rejects it and sets ERROR_SAVING.
                boolean savePlaylist = (!"".equals(filename) &&
                        intent.getBooleanExtra(Audio460569_PlaylistManager.SAVE_AFTER_EXPANDING_KEY, false));

                Playlist expandedPlaylist = null;
                // Checked again before the expander is built, since a cancel may have arrived
                // after the status was set.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // The four resource arrays come from the intent extras and are handed
                            // to expand together, which pairs them with one another.
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Shuffle, repeat, current index and position are copied so the
                            // expanded playlist keeps the playback state of the one it replaces.
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.currentIndex = playlist.getCurrentIndex();
                            expander.position = playlist.position;

                            expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may have been cancelled from the main thread during expand; that
                // result is then dropped without being broadcast or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpandedPlaylist(expandedPlaylist);
                    // The save happens after the broadcast, so receivers hear about the expansion
                    // first, and a later save failure changes the status to ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also covers a null
                // playlist or filename, which then ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio460569_PlaylistManager.FILENAME_KEY);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and when onHandleIntent reaches it the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

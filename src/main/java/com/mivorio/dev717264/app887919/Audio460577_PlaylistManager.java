/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and announces each outcome through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences entry, so the static
 * helpers such as isLoadingOrExpanding can query progress from any component without binding to
 * the service. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then work from, so a LOAD has to succeed first. CANCEL is handled in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks once loading or expanding
 * returns.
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
 * Each action is sent with startService; all but CANCEL are queued and handled in order by
 * onHandleIntent.
 */
public class Audio460577_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, whether for loading or saving, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset, so any LOAD or EXPAND handled later by the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives single service instances and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // The current playlist, set by this service once it has loaded or expanded a playlist

    /**
     * Matched against the intent action in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;

    public Audio460577_PlaylistManager() {
        super("Audio460577_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     * @param context A context
     * @param playlistFileName The playlist file name
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // The max age of 0 makes loadPlaylist skip the age check, so the file is read however old
        // it is.
        Intent i = new Intent(Audio460577_PlaylistManager.ACTION_LOAD,
            null, context, Audio460577_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist or null, and in each case leaves the outcome in status: FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp two days back, age is
                    // 172800000, which exceeds the limit, so the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age, which also counts
                    // as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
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

        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Same preferences file and STATUS key that saveStatusPref writes through setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460577.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored text must be a PlaylistStatus constant name, as setStatus writes;
                // Enum.valueOf throws IllegalArgumentException for any other string.
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    public static String getPrefix() {
        // Same text as the preferences file name, plus a trailing dot.
        return "com.mivorio.dev717264.app887919.Audio460577.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatusPref(String pref, PlaylistStatus value) {
        String sValue;
        sValue = value.name();
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460577.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, sValue);
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }
    

    /**
     * Saves the playlist to the given file and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // Stays true unless the save completes, so a null or empty file name and an IOException
        // both end in ERROR_SAVING and an error broadcast.
        boolean savePlBroadcast = true;
            if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Reuses the loader field, so a CANCEL arriving during the save also marks this
                // loader cancelled.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, playlistFileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(playlistFileName);
                        savePlBroadcast = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
            if (savePlBroadcast) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                // With a null file name the error broadcast carries no filename extra.
                broadcastError(playlistFileName, null);
            }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy, the preference feeds the static status
        // queries; both must be updated together.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio460577_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String incompletePlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio460577_PlaylistManager.BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status set just before, so callers must call setStatus first so that receivers
        // see the cause of the error.
        broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (incompletePlaylistId != null) {
            broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_PLAYLIST_ID, incompletePlaylistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it gives an answer even when no instance of the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is used by every broadcast method, so it must be set before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loading (but not saving) when the service goes away
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // A cancel that lands after the load finished still discards the result,
                    // because the cancelled flag is checked here and not just inside the loader.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio460577_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                                broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio460577_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancelled...
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist already loaded; without one it ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String incompletePlaylistId = playlist.id;
                    final Playlist newPlaylist;
                    final boolean saveAfter;
                    // Each resource id defaults to 0 when the extra is missing.
                    final int playlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving; a missing one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the old playlist's id and name and copies its
                            // description, image URL, author and link, so only the track lists
                            // come from the four string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(playlistResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                Playlist.PlaylistExpander newExpander = expander;
                                newExpander.description = playlist.description;
                                newExpander.imageUrl = playlist.imageUrl;
                                newExpander.author = playlist.author;
                                newExpander.link = playlist.link;
                                newPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }

                    // Cancellation is checked after expand returns, so a cancel during expansion
                    // discards newPlaylist and reports the old id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio460577_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the playlist is replaced before the broadcast
                                // goes out.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(Audio460577_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfter) {
                                // Runs on the same worker thread right after the EXPANDED
                                // broadcast, so receivers get EXPANDED before SAVED or the save
                                // error.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, incompletePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, not when it is
        // dequeued, so a cancel takes effect while the worker is still busy.
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread,
 * selected by the intent action. Each job writes its progress to the status field and also to
 * SharedPreferences, so the static readers such as readStatus and isExpanding can check it from
 * any context without a service instance. Results go out as local broadcasts. The static
 * currentPlaylist links the jobs: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it
 * out, so EXPAND and SAVE need an earlier LOAD or a setCurrentPlaylist call. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks.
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

public class Audio460605_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460605.PlaylistManager.";
    /**
     * Extra keys use this prefix and not PREFIX, so senders must use these constants and not build
     * the keys from getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
    
    /**
     * The preferences file holds a single entry, STATUS_KEY, whose value is the name of a
     * PlaylistStatus constant.
     */
    private static final  String SHARED_PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460605.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * All of these are sent only through LocalBroadcastManager, so receivers must register there.
     * LOADING_ERROR is also used for failed or cancelled expand and save jobs.
     */
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String LOADING_ERROR = PREFIX + "broadcast.ERROR";
    
    /**
     * These are matched in onHandleIntent; only LOAD has a factory method in this class.
     */
    private static final String LOAD = PREFIX + "action.LOAD";
    private static final String EXPAND = PREFIX + "action.EXPAND";
    private static final String CANCEL = PREFIX + "action.CANCEL";
    private static final String SAVE = PREFIX + "action.SAVE";
    
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    
     /**
      * This is written on the worker thread and read by onDestroy on the main thread, hence
      * volatile; setStatus keeps it equal to the persisted value.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are assigned on the worker thread and read on the main thread by onStartCommand and
     * onDestroy to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander; 
    /**
     * Only a CANCEL intent sets this to true; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;
    
    public Audio460605_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio460605_PlaylistManager");
    }
    
    /**
     * A max age of 0 accepts a saved playlist of any age. A LOAD intent built without this extra
     * gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio460605_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null whenever the playlist is not accepted: stale, not found, failed or cancelled.
     * In each of those cases except cancellation, the reason is left in status. On success the
     * status is FRESH and AudioService is told before the playlist is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the start of the load, not its end. Example: saved
                // timestamp 1000, start 5000, age 4000; with a max of 3000 the result is STALE. A
                // negative age, meaning the timestamp is after the start, is also STALE when the
                // max is positive.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadStartTime - loader.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                       AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This is kept apart from ERROR_LOADING so that the STATUS extra of
                // PLAYLIST_NOT_LOADED can tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever written. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences (SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING plus an error broadcast. An IOException takes the same path. Only a completed
     * save returns early with SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader; onDestroy does not cancel the loader while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Both copies are updated. commit() writes synchronously, so readStatus in another component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);    
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra carries the current status, which is the only way receivers can tell which
     * job failed and why.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(LOADING_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS,  this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);    
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers report the last persisted status, not whether a worker is actually running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
            
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
            
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so they may only run after onCreate; onHandleIntent
        // always does.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled. A pending or running expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // 86400000 ms is one day; it applies only when the intent lacks the extra.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation overrides whatever status loadPlaylist set. It is reported even
                // when a playlist was read, and it also triggers on an expander already cancelled
                // in an earlier EXPAND.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra(FILENAME, filename);
                        intent2.putExtra(PLAYLIST_ID,  playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // This status was set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING,
                    // and it tells receivers why nothing was loaded.
                    intent2.putExtra(STATUS,  this.status.name());
                    intent2.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }

            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist, expandedPlaylist = null;
                // With no current playlist, the job ends at the outer else with ERROR_EXPANDING
                // and an error broadcast that carries no filename or id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array ids must be supplied: a missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // This is false when the flag is absent or the filename is empty. A null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the metadata of the source playlist and builds a
                            // new playlist from the four resource arrays, which are passed in
                            // matching order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    
                    // A cancellation during expand wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                    
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before
                            // PLAYLIST_EXPANDED is sent, so a later SAVE writes the expanded
                            // version.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // The save runs on the same worker thread right after the broadcast, so
                        // status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,  null);
                    return;
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at the time this intent is handled, including the
                // result of an earlier EXPAND.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // noop, this is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, not when it is dequeued, so CANCEL
        // can interrupt the job in progress. stopSelf ends the service, and onDestroy then cancels
        // again. The intent is still passed to super and reaches onHandleIntent, which ignores it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

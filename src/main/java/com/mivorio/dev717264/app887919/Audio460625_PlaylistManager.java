/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and the intent's
 * action picks the branch in onHandleIntent. Each of those steps records a PlaylistStatus through
 * setStatus, which also commits it to SharedPreferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read progress without a service instance. A successful load or
 * expand stores its result in the static loadedPlaylist, which later expand and save intents read,
 * and announces it with a local broadcast that carries only the filename and playlist id. A cancel
 * intent is caught in onStartCommand on the calling thread and sets flags that the running work
 * checks.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio460625_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts reach only receivers
     * registered with LocalBroadcastManager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes its state on the main thread while onHandleIntent
     * uses it on the worker thread; savePlaylist also replaces it with a saving loader, which
     * onDestroy takes into account.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Mirrors the value last committed to preferences; broadcastError and
     * broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing shown sets it back to false, so once set it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; the load and expand broadcast helpers and
     * setLoadedPlaylist write it, and the EXPAND and SAVE branches read it.
     */
    private static Playlist loadedPlaylist;

    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460625";
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";

    /*
     * Intent actions
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".PlaylistManager.action.SAVE";

    /*
     * Broadcast actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel; bad input, cancels and failed
     * expands or saves use BROADCAST_ERROR instead.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds status.name(), so a receiver can turn it back into a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the preferences file; PREFS_STATUS_KEY is the only key this class writes in it.
     */
    private static final String PREFS_KEY = ACTION_PREFIX + ".PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio460625_PlaylistManager() {
        super("Audio460625_PlaylistManager");
    }

    /**
     * The explicit component routes the intent to this service, and a max age of 0 turns off the
     * age check in loadPlaylist, so a saved file of any age is accepted.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio460625_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or when the load was cancelled
     * or failed. Only a fresh playlist is handed to AudioService. A cancel leaves the status as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        /*
         * Load the playlist file
         */
        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured against the moment loading
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAgeMillis 86400000 and a file stamped 7200000 ms before now, the age
                    // is 7200000 and the file is FRESH; a timestamp later than now gives a
                    // negative age and is STALE.
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch(FileNotFoundException fnfE) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch(IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other classes seed the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio460625_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
     * without touching disk; otherwise the playlist is written and the status ends as SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException ioE) {
                    ioE.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The status test keeps a save in progress from being cut off, because savePlaylist puts
        // its saving loader in this same field.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            /*
             * Cancel loading only when not saving.
             */
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader, an expansion is cancelled whatever the status.
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel is handled here because onStartCommand runs at once on the main thread,
            // while onHandleIntent would queue it behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checks the flag, the loader, and any builder left from an earlier expand in
                    // this instance; a cancel from any of them reports CANCELLED_LOADING.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist that was not cancelled carries the reason in the status
                        // loadPlaylist set, such as NOT_FOUND or STALE.
                        if(playlist == null) {
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean shouldSave = false;

                if(playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then sets ERROR_SAVING and
                    // broadcasts an error.
                    shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts skips the resource reads
                    // entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // Kept in the field so that onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = playlistBuilder;
                                builder.author = playlist.author;
                                builder.copyright = playlist.copyright;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is detected after it returns and takes priority over
                    // any playlist it built.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // This broadcast replaces loadedPlaylist with the expanded playlist,
                            // and the save that follows writes that same object, so the final
                            // status becomes SAVED or ERROR_SAVING instead of EXPANDED.
                            broadcastPlaylistExpanded(expandedPlaylist);

                            if(shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a loaded playlist there is no id, so the error broadcast carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this point, meaning the last loaded,
                // expanded or externally set playlist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Helper function for broadcasting that a playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // A null playlist sends nothing; otherwise the static holder is updated before sending, so
        // a receiver calling getLoadedPlaylist sees the new playlist.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(playlist != null) {
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so each caller sets the status right before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mirrors broadcastPlaylistLoaded: the static holder is updated before sending, and a null
     * playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if(playlist != null) {
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN until some instance has written a status, and reads the same preferences
     * file that writeStatus commits to.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            String statusStr = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            rv = PlaylistStatus.valueOf(statusStr);
        }

        return rv;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // and can be read at once through readStatus.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Receivers can build action names from this; for example, getActionPrefix() +
     * "broadcast.ERROR" equals BROADCAST_ERROR.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".PlaylistManager.";
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}

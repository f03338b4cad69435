/*
 * Runs playlist jobs (load, expand, save) one at a time on the background thread that
 * IntentService supplies, taking each job from the action of its Intent. Each step writes a
 * PlaylistStatus both to a volatile field and to a private SharedPreferences file, so other
 * components can poll progress through the static getStatus and is* helpers. Results go out as
 * local broadcasts carrying the file name, the playlist id or the status name. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE jobs read. Cancelling
 * happens on the main thread in onStartCommand, which sets volatile flags that the worker thread
 * checks after load and expand return.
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
 * Jobs share this instance's fields (playlistStore, playlistExpander, status, cancelled) across
 * the main thread and the worker thread, which is why those fields are volatile.
 */
public class Audio460783_PlaylistManager extends IntentService {

    // Actions (Intent-filters)
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.CANCEL";

    // Request extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /**
     * These resource ids must name string-array resources. getStringArray throws
     * Resources.NotFoundException for an id it cannot resolve, including the default 0 used when
     * an extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Result extras
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.ERROR";

    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager";

    /**
     * Set in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio460783_PlaylistManager() {
        super("Audio460783_PlaylistManager");
    }

    /**
     * Builds an explicit Intent for this service. The max age is set to 0, so a playlist loaded
     * through this intent is never rejected as STALE, and onHandleIntent's 24-hour default does
     * not apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460783_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Playlist loading
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed after the header. On a cancel the status left by the caller, LOADING, is kept; a
     * failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        PlaylistStatus status;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return null;
        Playlist playlist = null;
        try {
            // The time is taken before load runs, so the time spent loading counts toward the
            // playlist's age.
            long timeStampMillisecs = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long playlistAgeMillisecs;
                // Age is the current time minus the timestamp the loader read from the file. A
                // timestamp in the future gives a negative age.
                playlistAgeMillisecs = timeStampMillisecs - playlistStore.timestamp;
                // Worked example: max 86,400,000 ms (24 h) and a file timestamp 90,000,000 ms old
                // gives STALE. An age of -5 ms, from a future timestamp, also gives STALE. A max
                // of 0 accepts any age.
                if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for a cancel. A cancel that arrives after this point therefore still leaves
                    // AudioService notified.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Save the playlist for audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStore.hasFailed()) {
                // When the loader was cancelled without failing, no status is written and the
                // LOADING status set by onHandleIntent stays.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Returning inside the try keeps the catch-only setStatus(status) below from running
            // on the normal path.
            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;
    }

    /**
     * Returns the last known status of the playlist load/expand/save operation
     * @param c A ContextWrapper used to read the stored status.
     * @return PlaylistStatus enumeration value.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the file that storeStatus writes. valueOf throws IllegalArgumentException if the
        // stored string is not a PlaylistStatus constant name.
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.";
    }

    // Keep a reference to the current playlist in memory.
    private static Playlist currentPlaylist;

    /**
     * The field is static, so the playlist outlives this service instance and is seen by the next
     * one the system creates.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Playlist saving
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or no playlist in memory (for example SAVE before any LOAD), ends
        // with ERROR_SAVING and an error broadcast. No file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapper replaces playlistStore, so a cancel in onStartCommand during a save
            // targets this saver. onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // SAVED and the broadcast follow only a save call that did not throw
                    // IOException.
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
     * Mirrors the last status written to preferences. broadcastError and the NOT_LOADED broadcast
     * read it, so setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is also persisted, so the static is* helpers can see it without a reference
        // to this instance.
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String name) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, name);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set last, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void storeStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they report the last job of any
     * instance, including one that has ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loading or expanding operation if possible.
        if (status != PlaylistStatus.SAVING) {
	        if (playlistStore != null) {
	            if (playlistStore.isPending() || playlistStore.isRunning()) {
                    // The loader state is set directly, and only while it is pending or running. A
                    // finished loader keeps its state.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	        }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so even a rejected request passes
                // through LOADING first.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the Intent has no max-age
                // extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel wins over the result: even if loadPlaylist returned a playlist,
                    // currentPlaylist is not replaced and an error broadcast is sent. The
                    // cancelled flag is never cleared, so every later LOAD on this instance also
                    // ends here.
                    if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the source for later EXPAND and SAVE jobs.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The reference is taken once, so a LOAD that replaces currentPlaylist later does
                // not change the playlist being expanded.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                	final String oldPlaylistId = oldPlaylist.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name with the flag set still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // This checks only a cancel made before expansion starts. A cancel during
                    // expand is caught through isCancelled after it returns.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (playlistExpander != null) {
                                    // The four arrays are passed to expand in a fixed order:
                                    // files, titles, descriptions, track types.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander starts from the old id and name only, so the
                                    // remaining metadata is copied across by hand here.
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.genre = oldPlaylist.genre;
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel seen here discards newPlaylist, so currentPlaylist keeps the old
                    // playlist.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
	                    if (newPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // Runs before currentPlaylist is replaced, and is given the playlist
	                        // captured before expansion.
	                        AudioService.onPlaylistExpanded(oldPlaylist);
	                        if (newPlaylist != null) {
	                            Intent localIntent = new Intent();
	                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // currentPlaylist is replaced before any save, so savePlaylist
	                            // writes the expanded playlist.
	                            currentPlaylist = newPlaylist;
	                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                            localBroadcastManager.sendBroadcast(localIntent);
	                        }
	                        // The save runs on the same worker thread right after the broadcast.
	                        // Its outcome replaces EXPANDED with SAVED or ERROR_SAVING.
	                        if (saveAfterExpanding) {
	                            savePlaylist(newPlaylist, filename);
	                        }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, oldPlaylistId);
	                    }
                    }
                } else {
                    // With no playlist in memory there is nothing to expand, so no id goes in the
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its success path. This earlier write makes the
                // state visible even before the arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never reset, so it lasts for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Runs on the main thread as soon as the Intent arrives, so a CANCEL takes effect while an
     * earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Tell loader to stop
                if (playlistStore != null) {
                    // Marks the loader or saver currently in playlistStore, and does not check
                    // whether it is pending or running.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Tell expander to stop
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, and onDestroy then repeats the cancel for any job
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL Intent is still queued by the superclass, and onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}

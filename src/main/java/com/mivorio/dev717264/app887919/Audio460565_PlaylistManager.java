/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll progress through
 * readStatus and the is* helpers without binding. A successful load or expand replaces the static
 * currentPlaylist; save and expand act on that playlist, so they need a prior load or a
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main thread; they
 * flag the active loader or expander, and the worker checks these flags after its blocking call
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
 * An {@link IntentService} subclass for handling asynchronous Playlist actions. Callers should
 * use the {@link #createLoadIntent(android.content.Context, String)} to create
 * an intent that is passed as a parameter to {@link android.content.Context#startService(android.content.Intent)}.
 *
 * Once this is done, typical
 * usage would involve calling LocalBroadcastManager.registerReceiver(...) for an intent filter on the BROADCAST_PLAYLIST_LOADED
 * or BROADCAST_PLAYLIST_NOT_LOADED action. A call to isLoading(...) can then optionally be made
 * to determine whether the playlist is being loaded (in which case we exit and wait for the broadcast), or whether the original
 * load request failed and we should try again. Once the broadcast has been received, the playlist can be retrieved with a call
 * to getCurrentPlaylist().
 */
public class Audio460565_PlaylistManager extends IntentService {
    /**
     * Needs a non-empty EXTRA_FILENAME; a null or empty name ends in ERROR_LOADING and a
     * BROADCAST_ERROR.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /* Maximum file age, in milliseconds, that we will accept. 0 means that any age is acceptable */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Handled in onStartCommand; the intent is still queued by super.onStartCommand, but
     * onHandleIntent has no branch for it, so it does nothing there.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.action.CANCEL";

    // expand playlist with the resource strings passed in the extras and then broadcast
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.action.EXPAND";

    /**
     * Each holds the id of a string array resource, read with a default of 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; a null filename with this flag set still
     * reaches savePlaylist and ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Writes whatever currentPlaylist holds to the file named in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.action.SAVE";

    // Broadcasts from PlaylistManager.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished uncancelled but produced no playlist, whereas BROADCAST_ERROR
     * covers cancellation and a missing filename.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager.broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    // The status is kept in shared prefs so that it can be read from outside the service.
    private static final String SHARED_PREFS_KEY = "com.mivorio.dev717264.app887919.Audio460565.PlaylistManager";
    /**
     * The value is the enum constant's name, which readStatus parses back with valueOf.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance, which the IntentService stops once its queue
     * is empty, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Used for both loading and saving; onDestroy checks status to tell which job it is doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by ACTION_CANCEL and never cleared, so once set every later load or expand on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio460565_PlaylistManager() {
        super("Audio460565_PlaylistManager");

        // Only the field is set here; the shared preference keeps the last value any earlier
        // instance wrote until the next setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast helper runs; onCreate runs before onHandleIntent, which
        // ensures this.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a file of any age, so the 24-hour default in onHandleIntent
        // applies only to intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String status = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(status);
        }

        return retVal;
    }

    public static String getPrefix() {
        return SHARED_PREFS_KEY + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);

        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus stat = readStatus(cw);

        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so only a pending or running load gets cancelled;
        // the state field is set directly rather than through a method.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status is persisted before the slow work starts, so pollers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 86,400,000 ms is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    /* Note that we're doing a hard-load of the playlist here - that is, a reload of
                    * the file regardless of whether it is in the same location as the previous file
                    * loaded.
                    */
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the blocking load, so a cancellation beats a loaded playlist
                    // and currentPlaylist stays as it was. The expander check also reacts to an
                    // expander cancelled during an earlier expand on this same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast so that a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_FILENAME, filename);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(statusIntent);
                        }
                    } else {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through this expand.
                Playlist currPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                if (currPlaylist != null) {
                    final String playlistId = currPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false no matter what the flag says; "list.xml"
                    // with the flag set gives true.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts returns early with
                    // CANCELLED_EXPANDING and the old playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The new expander copies the current playlist's name, id and
                            // metadata, so the built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

                            if (expander != null) {
                                expander.description = currPlaylist.description;
                                expander.link = currPlaylist.link;
                                expander.author = currPlaylist.author;
                                expander.imageUrl = currPlaylist.imageUrl;

                                // The four arrays must be given in this order: files, titles,
                                // descriptions, track types; build() then yields the expanded
                                // playlist.
                                newPlaylist = expander.expand(resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }

                    // Cancellation during expand() leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives currPlaylist, the playlist as it was before
                        // expansion, because this call comes before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(currPlaylist);

                        if (newPlaylist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(statusIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or an error.
                        if (saveAfterExpanding) {
                            // save the expanded playlist
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Destroy the service. Note that the static data maintained by this manager is not
                // affected as a result of this call. The playlist that was loaded prior to the call
                // to onStartCommand() will still be available.
                cancelled = true;

                // The loader is cancelled unconditionally here, unlike in onDestroy, so a save in
                // progress is flagged as well.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other outcome returns
     * null and leaves its reason in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Sampled before the load, so time spent loading does not count toward the file's
                // age.
                long curTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000,000 and curTime 1,500,000 give dateDiff 500,000,
                    // which is accepted under a maxAge of 86,400,000. A timestamp later than
                    // curTime gives a negative dateDiff, which is STALE unless maxAge is 0 or
                    // less.
                    long dateDiff = curTime - loader.timestamp;

                    if (maxAgeMillis <= 0 || (dateDiff >= 0 && dateDiff <= maxAgeMillis)) {
                        // FRESH is persisted only after readPlaylist returns, so an exception
                        // there leaves the status at LOADING.
                        Playlist playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Sends the current status field, so callers must call setStatus before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows is
     * sent.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus value) {
        status = value;
        putStatus(PREF_KEY_STATUS, value);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist, so a cancel or onDestroy
            // during the save sees this loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast so a receiver that polls readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        } else {
            error = true;
        }

        // Covers both invalid input and a failed write; the filename goes into the error broadcast
        // only when it is non-null.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Lets other code set the playlist that save and expand work on without loading a file.
     */
    static void setCurrentPlaylist(final Playlist value) {
        Audio460565_PlaylistManager.currentPlaylist = value;
    }
}

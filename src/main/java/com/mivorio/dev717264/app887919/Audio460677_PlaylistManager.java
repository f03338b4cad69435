/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-app local broadcasts. A load reads a playlist file with
 * Playlist.PlaylistLoader, checks how old it is, and keeps the result in the static
 * currentPlaylist. An expand builds a new playlist from that one using string-array resources and
 * may then save it, and a save writes currentPlaylist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress without a service instance. A cancel request is caught on the main thread in
 * onStartCommand and sets flags that the worker checks after its long calls.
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

public class Audio460677_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent. Only CANCEL is package-visible, so callers in the
     * package can send it directly, while newLoadIntent builds LOAD requests.
     */
    private static final String ACTION_LOAD         = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL               = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND       = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE         = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.action.SAVE";

    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS"; readStatus
     * and writeStatus must agree on both the name and the key.
     */
    private static final String PREFS_NAME          = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager";

    private static final String EXTRA_PREFIX        = "com.mivorio.dev717264.app887919.PlaylistManager.";
    private static final String EXTRA_FILENAME      = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extras sent out on broadcasts: EXTRA_STATUS carries a PlaylistStatus name and
     * EXTRA_PLAYLIST_ID a playlist's id.
     */
    static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Broadcast actions are sent only through LocalBroadcastManager, so receivers must register
     * with that manager in this process; every broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED         = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED     = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED          = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR         = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_PLAYLIST_EXPANDED     = "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Set in onCreate; every broadcast method relies on it being set before onHandleIntent runs.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. cancelled is never cleared, so once a cancel arrives, later load
     * and expand requests in the same instance end as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance between requests: LOAD and EXPAND set it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public static String getExtraPrefix() { return "com.mivorio.dev717264.app887919.Audio460677.PlaylistManager."; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

    public Audio460677_PlaylistManager() {
        super("Audio460677_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so shutting the service down does not abort a
        // write. Only an unfinished load is marked CANCELLED, by setting its state field directly.
        if ((this.status != PlaylistStatus.SAVING) && (playlistStorage != null) &&
                (playlistStorage.isRunning() || playlistStorage.isPending())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An unfinished expansion is cancelled on shutdown; onHandleIntent then sees isCancelled
        // and reports CANCELLED_EXPANDING.
        if ((this.playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService would only queue this intent behind the current job, so cancel is
            // handled here on the main thread while the worker may still be inside load or expand.
            // The worker notices the flags once its blocking call returns.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // Passing the intent on still queues it, including a cancel, which then reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio460677_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so this load accepts a
        // file of any age. Without this extra, onHandleIntent would default to 86,400,000 ms,
        // which is one day.
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        SharedPreferences settings;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // With no stored value the result stays UNKNOWN. valueOf throws
            // IllegalArgumentException for text that is not a constant name, so only writeStatus
            // should write this key.
            if (settings.contains("STATUS"))
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Reads the preferences once, so both comparisons see the same value.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file, hits an I/O error or finds a
     * stale file. Success sets FRESH and each error sets its own status. A cancelled loader
     * leaves the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        PlaylistStatus errorStatus = null;
        Playlist result = null;

        // A new loader is made for each load and stored in the field before loading, so
        // onStartCommand and onDestroy can cancel it mid-load.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage == null) return result;
        try {
            // Taken before the load so age is measured from when the request started. Example: now
            // 10,000 and file timestamp 4,000 give age 6,000. With maxAge 5,000 the file is STALE,
            // and with maxAge 0 it is accepted. A file timestamp later than now gives a negative
            // age, which is stale unless maxAge is 0 or less.
            long timestamp = System.currentTimeMillis();

            playlistStorage.load(this, filename);
            // A cancelled loader sets no errorStatus, so the status stays LOADING and
            // onHandleIntent reports the cancellation.
            if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                long age = timestamp - playlistStorage.timestamp;
                if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                    result = playlistStorage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                else errorStatus = PlaylistStatus.STALE;
            }
            else if (playlistStorage.hasFailed()) errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) setStatus(errorStatus);

        return result;
    }

    /**
     * Keeps the field and the persisted copy in step. broadcastError reads the field, so callers
     * set the status before they broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(final String value, final PlaylistStatus status) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(value, status.name());
                // commit writes synchronously on the calling worker thread and returns a result
                // that is not checked here.
                editor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING. An IOException from save does the same, after its stack trace is
        // printed.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while SAVING is set, so onDestroy leaves this loader alone.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) return;
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio460677_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either id may be null, and a null one is left out of the intent; receivers read the cause
     * from EXTRA_STATUS.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio460677_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio460677_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio460677_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load,
                // including the empty-filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist data = loadPlaylist(filename, maxAge);

                // Any of the three cancel signals wins over the load result, even a successful
                // one, and replaces whatever status loadPlaylist set with CANCELLED_LOADING.
                if ((cancelled) || ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                        ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                else if (data != null) {
                    if (data != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = data;
                        intentBroadcast.putExtra(Audio460677_PlaylistManager.EXTRA_FILENAME, filename);
                        intentBroadcast.putExtra(Audio460677_PlaylistManager.EXTRA_PLAYLIST_ID, data.id);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intentBroadcast);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by an earlier load or expand. With none,
                // the request fails at once with ERROR_EXPANDING and an error broadcast carrying
                // no ids.
                Playlist data = getCurrentPlaylist();
                if (data == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = data.id;
                // Each missing resource id defaults to 0, so callers must supply all four;
                // Resources.getStringArray throws NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns the save off. A null filename with the flag set
                // still calls savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, data.id);
                    return;
                }
                else if (data != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a cancel from the main thread
                        // reaches it. The copied name, parent id, root path and source folder
                        // carry the source playlist's placement into the result.
                        playlistExpander = new Playlist.PlaylistExpander(data.id, data.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.name = data.name;
                            playlistExpander.parentId = data.parentId;
                            playlistExpander.rootPath = data.rootPath;
                            playlistExpander.sourceFolder = data.sourceFolder;
                            result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist; the broadcast uses the id
                // captured before expansion.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, while
                    // currentPlaylist and the broadcast switch to the expanded result.
                    AudioService.onPlaylistExpanded(data);
                    if (result != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        intentBroadcast.putExtra(Audio460677_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(intentBroadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners get EXPANDED first
                    // and then SAVED or ERROR.
                    if (saveAfterExpanding)
                        savePlaylist(result, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename ends as ERROR_SAVING through
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}

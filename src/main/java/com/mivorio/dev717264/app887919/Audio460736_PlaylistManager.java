/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the path by action.
 * LOAD reads a saved file through loadPlaylist and checks its age. EXPAND builds a new playlist
 * from four string-array resources, starting from the current one, and can then save it. SAVE
 * writes the current playlist to a file. Every status change goes through setStatus, which also
 * writes the status name to SharedPreferences so the static readStatus helpers can query progress
 * without a service instance, while CANCEL is acted on early in onStartCommand on the main thread.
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

public class Audio460736_PlaylistManager extends IntentService
{
    /**
     * Set to true only by a CANCEL intent on the main thread, and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so within the process the playlist stays available after IntentService stops this
     * instance once its queue empties; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the latest loader or saver; volatile because onStartCommand and onDestroy flag it on
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio460736_PlaylistManager () {
        super("Audio460736_PlaylistManager");
    }

    /**
     * MAX_AGE_MILLISECS is 0, and loadPlaylist only checks age when maxAge > 0, so a saved
     * playlist of any age is accepted; without this extra, onHandleIntent would default to
     * 86400000 ms, one day.
     */
    static Intent createLoadIntent (final Context ctx, final String fileName) {
        final Intent i = new Intent("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.action.LOAD",
                null, ctx, Audio460736_PlaylistManager.class);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader is left running while saving so the file write can finish; a loader that is
        // loading and still pending or running is flagged CANCELLED instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent joins the worker queue, so a CANCEL reaches
            // the job already in progress instead of waiting behind it.
            if ("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is handed to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;

                final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty file name skips loading and ends in ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Any of three signals turns a read playlist into CANCELLED_LOADING: the
                    // service flag, the loader's own state, or an expander left from an earlier
                    // EXPAND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
                                i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        }
                        else { // Playlist not loaded
                            final Intent i = new Intent();
                            i.setAction("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // FILENAME is included here, so receivers can tell which file's load was
                        // cancelled.
                        broadcastError(fileName, null);
                    }
                }
                else {  // No filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // fileName may be null here; broadcastError then leaves FILENAME out.
                    broadcastError(fileName, null);
                }
            }

            else if ("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist dirList = getCurrentPlaylist();
                if (dirList != null) {
                    final String dirListName = dirList.id;

                    // Callers must supply all four array IDs: getStringArray throws
                    // Resources.NotFoundException for an unknown ID such as the default 0.
                    final int filesResID  = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID  = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResID  = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResID  = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                    // Example: FILENAME null and SAVE_AFTER_EXPANDING true gives save = true,
                    // since "".equals(null) is false; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist finalList = null;
                    Resources res = null;

                    // A cancel that arrived earlier stops the job before any resources are read;
                    // the return skips the rest of EXPAND.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dirList.id);
                        finalList = null;
                        return;
                    }
                    else {
                        if (dirList != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander takes id and name from the current playlist, and
                                // author, album, imageUrl and genre are copied so the expanded
                                // list keeps them.
                                expander = new Playlist.PlaylistExpander(dirList.id, dirList.name);
                                if (expander != null) {
                                    final String[] srcFiles = res.getStringArray(filesResID);
                                    final String[] srcTitles = res.getStringArray(titlesResID);
                                    final String[] srcDescriptions = res.getStringArray(descrResID);
                                    final String[] srcTypes = res.getStringArray(typesResID);
                                    expander.author = dirList.author;
                                    expander.album = dirList.album;
                                    expander.imageUrl = dirList.imageUrl;
                                    expander.genre = dirList.genre;
                                    // The four arrays are passed together, and build() on expand's
                                    // result yields the new playlist.
                                    finalList = expander.expand(srcFiles, srcTitles, srcDescriptions, srcTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation wins over a built list: the list is dropped and the current
                    // playlist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dirListName);
                    }
                    else {
                        if (finalList != null) {  // Successfully expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the original playlist, before
                            // setCurrentPlaylist swaps in the expanded one.
                            AudioService.onPlaylistExpanded(dirList);

                            if (finalList != null) {
                                final Intent i = new Intent();
                                i.setAction("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(finalList);
                                i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", finalList.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // The save runs after the broadcast, so PLAYLIST_EXPANDED goes out
                            // before the file is written; the save reports on its own via
                            // PLAYLIST_SAVED or ERROR.
                            if (save) savePlaylist(finalList, fileName);
                        }
                        else {  // Error expanding
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, dirListName);
                        }
                    }
                }
                else { // Current list is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a file name nor an id to report.
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
                // playlist or no file name.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Returns the read playlist, or null with the status left as STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING if the loader was cancelled without failing; the loader is
     * kept in the field so a CANCEL can reach it.
     */
    private Playlist loadPlaylist (final String fileName, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) { // Neither cancelled nor failed

                    final long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000 >
                    // maxAge, so the result is STALE and readPlaylist is skipped; a negative age,
                    // a timestamp after now, is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) { // Stale
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Each call sends one broadcast: PLAYLIST_SAVED on success, or ERROR with status ERROR_SAVING
     * when the input is missing or the write throws; the saver is kept in loader so onDestroy sees
     * SAVING and leaves it running.
     */
    private void savePlaylist (final Playlist pl, final String fileName) {
        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error report below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the volatile field and the stored preference in step for every status change.
     */
    private void setStatus (PlaylistStatus stat) {
        status = stat;
        saveStatus(EXTRA_STATUS, status);
    }

    private void broadcastPlaylistSaved (final String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends the status as it is at call time, so callers set the status first.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    /**
     * Reads the persisted status, not the field, so it works from any component without a service
     * instance.
     */
    static boolean isExpanding (ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist (Playlist pl) { currentPlaylist = pl; }

    static PlaylistStatus readStatus (ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        // Each static helper reads the shared preferences file.
        final SharedPreferences prefs = ctx.getSharedPreferences(
                PLAYLIST_MGR_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(EXTRA_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that names no constant; in this
            // class only saveStatus writes this key, always with a constant's name.
            stat = PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    private void saveStatus (final String key, final PlaylistStatus stat) {
        final SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MGR_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, stat.name());
                // commit writes synchronously before returning, which is acceptable here because
                // setStatus runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * This prefix includes the Audio460736 segment, like the action strings; the extra keys used
     * in this class begin with com.mivorio.dev717264.app887919.PlaylistManager. instead.
     */
    public static String getExtraPrefix () { return PLAYLIST_MGR_PREFIX; }

    private static final String PLAYLIST_MGR_PREFIX =
            "com.mivorio.dev717264.app887919.Audio460736.PlaylistManager.";

    private final static String EXTRA_STATUS = "STATUS";

    /**
     * Opened in MODE_PRIVATE by both readStatus and saveStatus, so they share one status entry.
     */
    private final static String PLAYLIST_MGR_PREFERENCES_FILE = "com.mivorio.dev717264.app887919.Audio460736.PlaylistManager";
}

/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a named
 * playlist, EXPAND fills the current playlist from four string-array resources, and SAVE writes it
 * out. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can answer from
 * any context without the service instance. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the static currentPlaylist. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader or expander for the worker to notice.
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

public class Audio460597_PlaylistManager extends IntentService  {

    /**
     * Preferences file that holds the persisted status under the key "STATUS"; it is shared by the
     * writer putStatus and the static reader getStatus.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.mivorio.dev717264.app887919.Audio460597.PlaylistManager";
    /**
     * Every action and broadcast string in this class begins with this prefix, while the extra
     * keys use a different one.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.";

    /**
     * Written by the worker thread in setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives between intents and service instances; EXPAND and SAVE both
     * act on whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy reach it from the main thread
     * to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast method depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460597_PlaylistManager() {
        super("Audio460597_PlaylistManager");
    }

    /**
     * Builds a LOAD request; with a max age of 0 the staleness check in loadPlaylist is skipped
     * and any successfully read playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String resourceNameTemplate) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.LOAD", null, context, Audio460597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", resourceNameTemplate);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found stale or
     * missing; the reason is left in status, except after a cancel, where status keeps LOADING and
     * onHandleIntent settles it.
     */
    private Playlist loadPlaylist(String resourceName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, resourceName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age of the stored data, with loader.timestamp taken on the same clock: with
                    // start 100000 and timestamp 40000, elapsed is 60000 ms.
                    long elapsed = start - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // with maxAge 86400000 and elapsed 90000000 the result is STALE and null is
                    // returned.
                    if (maxAgeMilliSecs > 0L && (elapsed < 0 || elapsed > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tells AudioService before onHandleIntent broadcasts the result or stores
                        // it as currentPlaylist.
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
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than a field, so it reflects the last setStatus of any
     * instance; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored string always comes from status.name() in putStatus, so valueOf maps it
            // back to the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist under a non-empty name; a null or empty name, a null playlist
     * or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String resourceName) {
        if (playlist != null && resourceName != null && !"".equals(resourceName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save-side loader; its SAVING check
            // keeps a save from being cancelled there.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    loader.save(this, resourceName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(resourceName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached on invalid input or after the caught IOException, since success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(resourceName, null);
    }

    /**
     * Every status change goes through here so the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String resourceName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", resourceName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so callers must call setStatus before this.
     */
    private void broadcastError(String resourceName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        if (resourceName != null) {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", resourceName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, these derive from the persisted status, so they work without a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is still pending or running and no save is in
        // progress, so a save started before destruction is left to finish.
        if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // Without the extra the default max age is 86400000 ms, whereas createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: a playlist that was read in full is dropped
                // if CANCEL arrived meanwhile, and an expander cancelled by an earlier job also
                // counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the STATUS extra
                    // carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent2);
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static currentPlaylist, so a LOAD must have stored one
                // first; otherwise it ends in ERROR_EXPANDING with no ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String playlistId = playlist2.id;
                    // Each missing extra leaves its resource id at 0, which is then passed to
                    // getStringArray unchanged.
                    int filesArrayId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String resourceNameTemplate = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                    // A null template passes the empty-string test, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(resourceNameTemplate) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist result = null;
                    // A CANCEL that arrived before this job ends it before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                playlistExpander.name = playlist2.name;
                                playlistExpander.genre = playlist2.genre;
                                playlistExpander.rootName = playlist2.rootName;
                                playlistExpander.options = playlist2.options;
                                // The four arrays go in positionally as files, titles,
                                // descriptions and track types; build yields the new playlist that
                                // replaces currentPlaylist.
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before result, so an expansion cancelled midway reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives playlist2, the playlist as it was before
                        // expansion, while currentPlaylist becomes result below.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (result != null) {
                            Intent broadcastIntent3 = new Intent();
                            broadcastIntent3.setAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent3.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcastIntent3);
                        }
                        // Saving runs on the same worker thread right after the EXPANDED
                        // broadcast, so status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(result, resourceNameTemplate);
                        }
                    } else {
                        // Reached when result stayed null, for example when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.SAVE".equals(action)) {
                // Acts on currentPlaylist as left by earlier queued jobs; with none stored,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every other intent is queued for onHandleIntent as usual; only CANCEL is handled here on
        // the main thread so it can reach a job the worker is busy with.
        if (intent == null || !"com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        this.cancelled = true;
        Playlist.PlaylistLoader playlistLoader = this.loader;
        if (playlistLoader != null) {
            // Setting the state directly lets the running load see isCancelled, which loadPlaylist
            // and onHandleIntent both check.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        Playlist.PlaylistExpander playlistExpander = this.expander;
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        // Asks the service to stop; onDestroy then finds the loader and expander already
        // cancelled.
        stopSelf();
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

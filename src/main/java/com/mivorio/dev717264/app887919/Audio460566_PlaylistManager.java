/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * storing each step as a PlaylistStatus in private SharedPreferences and reporting outcomes
 * through LocalBroadcastManager. A cancel is acted on at once in onStartCommand on the main
 * thread, which raises the cancelled flag and cancels the loader or expander the worker may be
 * using; the worker checks those flags after loading or expanding. The static currentPlaylist is
 * shared: expand and save read it, and the loaded and expanded broadcasts replace it. Other
 * components poll progress through the static isLoading, isSaving and isExpanding checks.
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

public class Audio460566_PlaylistManager
extends IntentService {
    /**
     * Actions of the local broadcasts sent by this service; depending on the outcome they carry
     * the STATUS, FILENAME and PLAYLIST_ID extras.
     */
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    /**
     * Only createLoadIntent sets this extra, and it sets 0; a load intent without it gets the
     * one-day default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    /**
     * Name of the private preferences file that holds the status under STATUS_KEY; readStatus and
     * writeStatus must use the same name and key.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Actions handled by onHandleIntent; action_cancel is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String action_cancel = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.action.CANCEL";
    public static final String action_expand = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.action.EXPAND";
    public static final String action_load = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.action.LOAD";
    public static final String action_save = "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.action.SAVE";
    /**
     * Static, so it is reachable through the static getter and setter; broadcastLoaded and
     * broadcastExpanded replace it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent; volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the expander or loader the worker
     * created last; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status;

    public Audio460566_PlaylistManager() {
        super("Audio460566_PlaylistManager");
        // UNKNOWN is only held in memory here; nothing is stored until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist read from the named file, or null when the load is cancelled, fails,
     * finds the data too old, or the file is missing. Each null path except a plain cancel stores
     * a status (ERROR_LOADING, STALE or NOT_FOUND); a cancel leaves LOADING for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String unescapedFilename, long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist result = null;
        try {
            // The start time is taken before load, so age is measured from when loading began.
            long startTime = System.currentTimeMillis();
            this.loader.load(this, unescapedFilename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With startTime 1000000 and a timestamp of 900000 the age is 100000 ms, well within
            // the one-day default of 86400000; a timestamp after startTime gives a negative age,
            // which the next check treats as stale.
            long ageMillis = startTime - this.loader.timestamp;
            // a non-positive maximum age accepts a stored playlist of any age
            if (maxAgeMilliseconds > 0 && (ageMillis < 0L || ageMillis > maxAgeMilliseconds)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // readPlaylist is reached only after load succeeded and the age check passed.
            result = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is notified on the worker thread before onHandleIntent broadcasts the
            // result.
            AudioService.onPlaylistLoaded(result);
            return result;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e1) {
            e1.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Writes the playlist to the named file and sends a saved broadcast, or stores ERROR_SAVING
     * and sends an error broadcast when the playlist or name is null or empty or saving throws an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String unescapedFilename) {
        if (playlist == null || unescapedFilename == null || "".equals(unescapedFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(unescapedFilename, null);
            return;
        }
        // SAVING is stored before the loader is created, so onDestroy, which leaves the loader
        // alone while the status is SAVING, does not cancel this save.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, unescapedFilename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(unescapedFilename);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(unescapedFilename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(STATUS_KEY, status);
    }

    /**
     * These static checks read the stored status, so any component can call them without a
     * reference to the service; with nothing stored, readStatus gives UNKNOWN and they return
     * false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio460566_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both questions answer true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio460566_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio460566_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status name tells receivers which step failed or was cancelled; the filename and
     * playlist id extras are added only when non-null. Needs broadcastManager from onCreate.
     */
    private void broadcastError(String escapedFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
        if (escapedFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", escapedFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String escapedFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", escapedFilename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets a maximum age of 0, so a load started this way is never reported STALE however old the
     * stored timestamp.
     */
    static Intent createLoadIntent(Context context, String escapedFilename) {
        Intent intent = new Intent(action_load, null, context, Audio460566_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, escapedFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Prefix shared by the action and broadcast names, trailing dot included; the extra keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460566.PlaylistManager.";
    }

    /**
     * Falls back to UNKNOWN when there are no preferences or no stored status; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The enum name is stored so readStatus can parse it back with valueOf; commit writes
     * synchronously, so the worker waits until the status is persisted.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, and IntentService calls onCreate before
        // any onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled unless the status is SAVING; an active
        // expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; a null intent or an unknown action does nothing. Load, expand and
     * save each store a starting status, do the work, then store a final status and broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_load.equals(action)) {
                Playlist playlist;
                boolean loaded;
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename ends the load with ERROR_LOADING before any loader
                // is made.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel from onStartCommand overrides the result; otherwise the loader's own
                // state decides, and no loader counts as not cancelled.
                if (this.cancelled) {
                    loaded = false;
                } else {
                    loaded = this.loader == null || !this.loader.isCancelled();
                }
                if (!loaded || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null playlist here means loadPlaylist stored STALE, NOT_FOUND or
                // ERROR_LOADING; the not-loaded broadcast carries that status so receivers can
                // tell them apart.
                if (playlist != null) {
                    this.broadcastLoaded(playlist, filename);
                } else {
                    this.broadcastNotLoaded(filename);
                }
            } else {
                if (action_expand.equals(action)) {
                    Playlist playlist;
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist2 = Audio460566_PlaylistManager.getCurrentPlaylist();
                    // Expanding needs a current playlist from an earlier load or
                    // setCurrentPlaylist; without one the request ends with ERROR_EXPANDING.
                    if (playlist2 == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    String currentPlaylistId = playlist2.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for id 0, so callers must supply all
                    // four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check: with the save flag set and no
                    // FILENAME extra, savePlaylist rejects the null name with ERROR_SAVING after
                    // the expand already succeeded.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before the expander exists ends here without reading
                    // resources.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist2.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = null;
                        if (playlist2 != null) {
                            Resources resources = this.getResources();
                            playlist = null;
                            if (resources != null) {
                                // The expander starts from the current playlist's id and name and
                                // copies its description, image URL, author and genre; expand
                                // takes the four resource arrays and build produces the new
                                // playlist.
                                this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                                playlist = null;
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = playlist2.description;
                                    this.expander.imageUrl = playlist2.imageUrl;
                                    this.expander.author = playlist2.author;
                                    this.expander.genre = playlist2.genre;
                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand because onStartCommand may cancel the expander while
                    // expand runs on this thread.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding, while the
                        // broadcast sends the expanded one and makes it current; a requested save
                        // writes the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist2);
                        this.broadcastExpanded(playlist, currentPlaylistId);
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                        return;
                    }
                }
                if (action_save.equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves whatever playlist is current; savePlaylist stores SAVING again and
                    // turns a null playlist or name into ERROR_SAVING.
                    this.savePlaylist(Audio460566_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
                    return;
                }
                if (action_cancel.equals(action)) {
                    // onStartCommand has already acted on this cancel, so the worker has nothing
                    // left to do.
                    return;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (action_cancel.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastExpanded(Playlist expandedPlaylist, String oldPlaylistId) {
        if (expandedPlaylist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory("android.intent.category.DEFAULT");
        // Replaced before sending, so a receiver calling getCurrentPlaylist sees the expanded
        // playlist.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String escapedFilename) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // Replaced before sending, so a receiver calling getCurrentPlaylist sees the loaded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, escapedFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String escapedFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        // EXTRA_STATUS holds the status loadPlaylist stored for the missing result.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, escapedFilename);
        this.broadcastManager.sendBroadcast(intent);
    }
}

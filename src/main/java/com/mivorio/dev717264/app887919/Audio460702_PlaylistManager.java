/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The intent action picks the branch in
 * onHandleIntent: load reads a file through Playlist.PlaylistLoader, expand merges resource string
 * arrays into the current playlist through Playlist.PlaylistExpander, and save writes the current
 * playlist to a file. The static currentPlaylist is shared by these requests and by callers
 * through getCurrentPlaylist and setCurrentPlaylist, so expand and save need a playlist loaded or
 * set first. Every status change goes through setStatus, which persists it to shared preferences
 * so the static helpers can read it. A cancel intent is acted on in onStartCommand so it can reach
 * a task already running.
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
 * IntentService for managing playlists: loading, saving and expanding.
 */
public class Audio460702_PlaylistManager extends IntentService {

    /**
     * Shared by the four request actions and the broadcast actions below, and handed out through
     * getActionPrefix, so receivers can match broadcast actions built from it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys come from their own literal rather than ACTION_PREFIX, so changing the prefix
     * does not rename them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    /**
     * Status is stored under PREF_STATUS as the enum constant's name; getStatus parses it with
     * valueOf, so renaming a PlaylistStatus constant makes an old stored value throw
     * IllegalArgumentException.
     */
    private static final String PREF_NAME = "com.mivorio.dev717264.app887919.Audio460702.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Return default to 1 day (1000 ms/sec * 60sec/min * 60min/hour  * 24 hours/day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    // Static and volatile state
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance, which IntentService destroys once
     * its queue is empty; the volatile fields below are written on the worker thread and read or
     * changed from onStartCommand and onDestroy on the main thread.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate; every broadcast helper relies on it being set before onHandleIntent
     * runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts send
     * its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio460702_PlaylistManager() {
        super(Audio460702_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no age limit, so the file is used whatever
     * its timestamp; a load intent built without this extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the supplied playlist file, unless it is older than the maximum age.
     *
     * @param filename       name of the playlist file
     * @param maxAgeMilliSec maximum age in milliseconds of the playlist
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        // Example with a one-day limit of 86,400,000 ms: a file stamped two hours ago gives age
        // 7,200,000 and is read as FRESH, one stamped 25 hours ago gives 90,000,000 and is marked
        // STALE with null returned; a timestamp in the future gives a negative age and is stale
        // unless the limit is 0 or less.
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can set its
        // state to CANCELLED while load runs.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Captured before load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // Neither a failed nor a cancelled loader builds a playlist, so the result stays
                // null; a failed one sets ERROR_LOADING, a cancelled one leaves the status.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    // nothing to build
                    if (playlistStorage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - playlistStorage.timestamp;
                    if (maxAgeMilliSec <= 0 || (age >= 0 && age <= maxAgeMilliSec)) {
                        // current & valid
                        result = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the result in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException noFile) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Return the status of Playlist management tasks from shared preferences
     *
     * @param context context to access shared preferences
     * @return the stored status, or UNKNOWN
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // A missing key yields UNKNOWN; a present key is parsed by enum name.
        PlaylistStatus result = null;
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Store the current playlist.
     *
     * @param playlist playlist to store
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that later expand and save requests work on without
        // loading a file.
        currentPlaylist = playlist;
    }

    /**
     * Sends exactly one broadcast: the saved broadcast after SAVED on success, or an error
     * broadcast carrying ERROR_SAVING and the filename when the playlist is null, the filename is
     * null or empty, or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field and preference are written together so the instance and the static status helpers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String originalFilename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(Audio460702_PlaylistManager.EXTRA_FILENAME, originalFilename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void saveStatus(String prefStatus, PlaylistStatus status) {
        SharedPreferences p = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(prefStatus, status.name());
                // commit writes synchronously, so a getStatus call right after setStatus returns
                // the new value; this blocks only the calling worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for the STATUS extra, so callers set the failure status first; null
     * filename or id leaves that extra out.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Return the currently loaded or expanded playlist.
     *
     * @return currently loaded or expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read preferences rather than the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file write is not cut short; loading and
        // expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Get out of loading or expanding ASAP
            if (playlistStorage != null
                    && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled even while saving, since an expand followed by a save may
        // still be expanding.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist and watch out for the playlist potentially being too old to use.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses one day only when the extra is absent; createLoadIntent always supplies 0.
                long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // load the requested playlist
                    playlist = loadPlaylist(filename, maxAgeMilliSec);
                }

                // A load counts as cancelled if the cancel flag is set, the loader was marked
                // cancelled, or the expander from an earlier expand request was cancelled.
                if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // Not cancelled
                    if (playlist != null) {
                        // Returned valid playlist
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load; a failed or
                            // stale load keeps the previous playlist.
                            Audio460702_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(Audio460702_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Audio460702_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Return error
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist from resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Resource ids default to 0 when their extras are absent; getStringArray throws
                // Resources.NotFoundException for id 0.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypeResId = 0;
                Playlist existingPlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                // Expansion starts from currentPlaylist; with none set, the request ends at once
                // with ERROR_EXPANDING and an error broadcast without ids.
                if (existingPlaylist != null) {
                    sourcePlaylistId = existingPlaylist.playlistId;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a null one does not, so a null
                    // filename with the save flag set ends in ERROR_SAVING after EXPANDED.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked before any resources are read, so a cancel that arrived earlier stops
                // the request early.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.playlistId);
                    return;
                } else if (existingPlaylist != null) {
                    // Load res for expanding playlist
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                existingPlaylist.playlistId, existingPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            // The expander is seeded with the existing playlist's arrays before
                            // expand receives the four resource arrays and build produces the new
                            // playlist.
                            playlistExpander.files = existingPlaylist.files;
                            playlistExpander.titles = existingPlaylist.titles;
                            playlistExpander.descriptions = existingPlaylist.descriptions;
                            playlistExpander.trackTypes = existingPlaylist.trackTypes;
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation from onStartCommand or onDestroy takes precedence over a playlist
                // that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, before currentPlaylist is
                    // switched to the expanded one.
                    AudioService.onPlaylistExpanded(existingPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after the expanded broadcast, so receivers see that first and then a
                    // saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid and otherwise replaces it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // a load or expand running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on and queued; a cancel reaching
        // onHandleIntent matches the empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

}

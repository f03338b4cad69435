/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the one shared playlist in a static field, and reports each outcome as a local broadcast.
 * Every status change goes both to the volatile status field and to a private preferences file, so
 * the static isLoading, isSaving and isExpanding checks can read progress from any context without
 * holding the service. Loading reads a file through a PlaylistLoader and hands it on only when it
 * is new enough; expanding builds a new playlist from four string-array resources on top of the
 * current one and may then save it. Cancel requests skip the work queue in onStartCommand and flag
 * the shared loader and expander, which the running job checks around its work.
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

public class Audio460579_PlaylistManager extends IntentService {
    /**
     * Preferences file
     */
    private static final String PREFERENCES_FILE = "com.mivorio.dev717264.app887919.Audio460579.PlaylistManager";

    // Playlist specific preference keys
    /**
     * Key name for STATUS value in the preferences
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    // Intent action details

    /**
     * Action to load a playlist into Audio460579_PlaylistManager
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.action.LOAD";

    /**
     * Action to expand the currently in memory playlist
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.action.EXPAND";

    /**
     * Action to save playlist to file
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.action.SAVE";

    /**
     * Action to cancel operation in progress
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.action.CANCEL";

    // Intent extra names

    /**
     * Key name for filename data
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

    /**
     * Key name for file resource identifier
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Key name for title array resource identifier
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Key name for track description array resource identifier
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Key name for track type array resource identifier
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Key name for the flag that asks for the expanded playlist to be saved
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key name for max playlist file age in milli seconds.  Used for cached playlists.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key name for playlist load status
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Key name for playlist identifier extra
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static copy of the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reference to playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Reference to current playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * State indicator for cancel requests received.  Used to support inline checking for outstanding
     * cancel operations being set by external entities.
     */
    private volatile boolean cancelled;

    /**
     * Current playlist loading/expanding/saving state
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to the IntentService constructor names its worker thread.
     */
    public Audio460579_PlaylistManager() {
        super("Audio460579_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable file counts as FRESH;
     * without this extra, onHandleIntent falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio460579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);  // A max age of 0 disables the age check
        return intent;
    }

    /**
     * Returns the playlist only when the file is fresh. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader reports cancelled, status stays unchanged and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist retVal = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the file age is measured from when the
                // request started and not from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp one hour old give fileAge
                    // 3,600,000, which is FRESH; a timestamp later than now gives a negative age,
                    // which is STALE unless maxAge is 0 or less.
                    long fileAge = currentTimeMillis - loader.timestamp;
                    if ((maxAge <= 0) || (fileAge >= 0 && fileAge <= maxAge)) {
                        // If we're up to date, load and return cached copy
                        retVal = loader.readPlaylist(this);
                        // Set status
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(retVal);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is tested first; a
                // missing file reports NOT_FOUND, and any other read error reports ERROR_LOADING.
                if (e instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        return retVal;
    }

    /**
     * Reads the status last written by setStatus from the shared preferences file and returns
     * UNKNOWN when the key has never been written. A stored string that does not match a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
            retVal = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * Returns the preferences file name with a trailing dot added, so it is not the same string as
     * the name this class uses with getSharedPreferences.
     */
    public static String getPreferencesName() {
        return PREFERENCES_FILE + ".";
    }

    /**
     * Replaces the static playlist that later save and expand requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING with
     * an error broadcast, as an IOException from the write does. Success ends with status SAVED
     * and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean valid = playlist != null && filename != null && ! "".equals(filename);
        // Save playlist
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now refers to this save loader, so onDestroy and a cancel request
            // act on the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    valid = false;
                }
            }
        }
        if (! valid) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so instance code and the static
     * status checks agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes before it returns, unlike apply, so the next status read in another component
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent with the broadcast so receivers can tell which stage failed.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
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
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end by saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // The broadcast manager is set here, before any onHandleIntent call, so every broadcast
        // method can use it.
        super.onCreate();
        // Get local broadcast manager for use in broadcasting playlists ready for playing
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel active loads (unless saving) and expands
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the file is read, so isLoading reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;

                // Get filename from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms. createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. The cancel flag, a
                    // cancelled loader or a cancelled expander each turn the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast loaded playlist
                if (playlist != null) {
                    // broadcast also stores the playlist as the current one.
                    broadcast(playlist, filename, playlist.id);
                } else {
                    // Playlist failed to load
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, as left by
                    // loadPlaylist.
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent1);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A save request always writes the static current playlist. The intent supplies
                // only the filename.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand playlist
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each absent resource id defaults to 0. All four must name string arrays for
                // getStringArray to succeed.
                int remoteFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveOnCompletion = false;
                // A null filename passes this test because "".equals(null) is false. If the save
                // flag is set, savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveOnCompletion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Expand playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name. The link,
                        // author and listen fields are copied next so that the expanded playlist
                        // keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(remoteFilesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Preserve details from current playlist
                            expander.link = playlist.link;
                            expander.author = playlist.author;
                            expander.listenUrl = playlist.listenUrl;
                            expander.listenName = playlist.listenName;

                            // expand takes the four parallel arrays, and build produces the new
                            // Playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Broadcast if completed
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast expanded playlist
                    if (expandedPlaylist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the expanded one.
                        currentPlaylist = expandedPlaylist;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // Optionally save
                    if (saveOnCompletion) {
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is only briefly visible when saveOnCompletion
                        // is set.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Failed to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The playlist becomes the static current playlist before PLAYLIST_LOADED is sent, so a
     * receiver that reads it on receipt sees the loaded list.
     */
    private void broadcast(Playlist playlist, String filename, String playlistId) {
        Intent intent1 = new Intent();
        intent1.setAction("com.mivorio.dev717264.app887919.Audio460579.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent1.putExtra(EXTRA_FILENAME, filename);
        intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent1);
    }

    /**
     * Cancel requests are handled here, on arrival, rather than in the work queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests as soon as they arrive, not in the work queue
        if (intent != null) {
            String action = intent.getAction();
            // Setting the flag and marking the loader and expander lets a job that is running see
            // the cancel at its next check. stopSelf then asks the service to stop. The intent
            // still goes to super, which queues it, and onHandleIntent does nothing for CANCEL.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

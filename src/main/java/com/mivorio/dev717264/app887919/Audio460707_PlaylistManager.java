/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a file into the
 * static current playlist; an expand intent builds a larger playlist from the current one plus
 * four string-array resources and can then save it; a save intent writes the current playlist to a
 * file. Cancel intents are also acted on in onStartCommand on the main thread, so they reach a
 * loader or expander while an earlier job is still running. Status changes go through setStatus
 * into a volatile field and private shared preferences, which the static is-helpers read from
 * other components. Outcomes are announced through the LocalBroadcastManager obtained in onCreate.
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
 * Loads, expands and saves playlists in the background. Progress is stored as a status in the shared
 * preferences and reported through local broadcasts.
 */
public class Audio460707_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; CANCEL is also acted on early in onStartCommand.
     */
    static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.SAVE";

    /**
     * Local broadcast actions sent for each outcome; SAVE_ERROR_BROADCAST is sent for load and
     * expand failures too, with EXTRA_STATUS telling them apart.
     */
    static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String SAVE_ERROR_BROADCAST = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a different prefix from the action and broadcast names, so getPrefix does not
     * match them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * The last status is kept under this key in this preferences file, so readStatus can see it
     * without a running service.
     */
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    private static final String PREFERENCES_FILE = "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager";

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy it into
     * EXTRA_STATUS, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio460707_PlaylistManager() {
        super("Audio460707_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
     * extra gets the 24 hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460707_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * tells these apart, except that a cancelled header read leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Holding the loader in the field lets a cancel intent or onDestroy mark it while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load that has not failed sets no status here; onHandleIntent then
                // sees the cancel and records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The time is taken before loading, so the age is measured from the start of
                    // the request.
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 7,200,000 ms before now gives age
                    // 7,200,000, which is fresh; a timestamp later than now gives a negative age
                    // and counts as stale.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Works from any component of the app because it reads the private preferences file that
     * putStatus writes; an absent key yields UNKNOWN, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREFERENCE_KEY)) {
                String name = preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    /**
     * Matches the prefix of the action and broadcast constants, not of the extra keys.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.";
    }

    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Returns the CurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each intent and service instance; load and expand
        // replace it, while save and expand read it.
        return currentPlaylist;
    }

    /**
     * Sets the CurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the playlist manager is involved in expanding a playlist
     */
    static boolean isExpanding(ContextWrapper activity) {
        // Only the persisted status is consulted, so this reflects the last status written even
        // after the service has stopped.
        boolean result = false;
        PlaylistStatus status = readStatus(activity);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if the playlist manager is involved in loading a playlist
     */
    static boolean isLoading(ContextWrapper activity) {
        boolean result = false;
        PlaylistStatus status = readStatus(activity);
        // EXPANDING counts as both loading and saving, so callers waiting for either also wait out
        // an expansion.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if the playlist manager is involved in saving a playlist
     */
    static boolean isSaving(ContextWrapper activity) {
        boolean result = false;
        PlaylistStatus status = readStatus(activity);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a loader or expander that the worker thread is still using.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // loadPlaylist and onHandleIntent check isCancelled after load returns, so
                    // setting the state here is enough to discard the result.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist and push it into the "current playlist" var..
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files up to 24 hours old (86,400,000 ms) are accepted.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a cancel arriving during the read discards any
                    // result instead of making it current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Bail
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // We loaded the playlist; make it current and tell the listeners
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                           }
                        } else {
                            // Loading the file failed - eg because the file doesn't exist
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so that the static being replaced later does not change
                // what is expanded.
                Playlist currentPlaylist = Audio460707_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // There is no Playlist to expand!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;

                    // All four array IDs have to be supplied by the caller; the 0 default does not
                    // name a resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is null and passes this test, so saving can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion started skips building entirely.
                    if (cancelled) {
                        // Bail
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            if (currentPlaylist != null) {
                                // The expander starts from the current playlist's id and name,
                                // takes over its description, image URL, author and link, and adds
                                // entries from the four resource arrays.
                                playlistExpander = new Playlist.PlaylistExpander(playlistId, currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copy over the properties of the current playlist...
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.link = currentPlaylist.link;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion discards the built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Bail
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the playlist that was expanded, because the local
                            // still refers to it; the static is replaced only below.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio460707_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs after the expanded broadcast and moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // No further action is required
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment, which is null if nothing was loaded or
                // expanded yet; savePlaylist rejects that with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Shared by the save action and by expand with saving; every outcome is reported through both
     * the status and a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate the parameters
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Create a loader for the playlist to be saved...
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // Save successful...
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Save not successful...
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Both copies are needed: the field is read inside this service, the preference by the static
     * helpers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the status current at the call, so callers set the error status first; the filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(SAVE_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to be set before any intent is handled, because every outcome is broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Halt any processing..
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Expansions are cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}

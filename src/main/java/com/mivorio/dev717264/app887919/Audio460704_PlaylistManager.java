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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. The status is also
 * kept in shared preferences so the static queries below can read it without an instance.
 */
public class Audio460704_PlaylistManager extends IntentService {
    /** action values */
    private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460704.PlaylistManager.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /** prefix shared by all extra keys */
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";

    /** extra keys used by ACTION_LOAD */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** extra keys shared by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    /** extra keys used by ACTION_EXPAND */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** extra keys used by intents broadcast by PlaylistManager */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** used by PlaylistManager internally for storing information in shared preferences */
    private static final String PREF_NAME = "com.mivorio.dev717264.app887919.Audio460704.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /** Intents broadcast by PlaylistManager */
    private static final String BROADCAST_PREFIX =
            PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set once a cancel action has been received.
     */
    private volatile boolean cancelled;
    
    /**
     * This object manages playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * This object manages loading and saving of local files.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    
    /** Stores the current status of the PlaylistManager. Initially UNKNOWN. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio460704_PlaylistManager() {
        super("Audio460704_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. An intent built elsewhere without this extra
        // gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Try to load a playlist using the specified parameters.
     * @param filename the name of the file.
     * @param maxAgeMilliSecs the maximum acceptable age of the file in milliseconds,
     *        or 0 for no limit.
     * @return the loaded playlist, or null if it is stale, missing,
     *         cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) return playlist;
        try {
            // The time is taken before the load, so the age is measured from when loading began.
            // Example: loadTime 1,000,000 and timestamp 900,000 give an age of 100,000 ms.
            long loadTime = System.currentTimeMillis();
            fileLoader.load(this, filename);
            // A cancelled load returns null without changing the status, so the caller's earlier
            // status stays in place. A failed one sets ERROR_LOADING.
            if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (fileLoader.isCancelled() || fileLoader.hasFailed()) return playlist;
            long fileAge = loadTime - fileLoader.timestamp;

            // The limit only applies when it is positive. With a limit set, a timestamp later than
            // loadTime gives a negative age and is rejected too.
            if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                // it's too old or from the future so we don't load it
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } else {
                playlist = fileLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the loaded broadcast goes out from onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Get the last status of the PlaylistManager stored in
     * shared preferences.
     * @param context the context used to read the preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = 
                context.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_STATUS)) 
            status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Get the prefix used for the actions of the PlaylistManager.
     * @return the action prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set the playlist managed by the PlaylistManager.
     * @param playlist the playlist, or null
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected here. This also covers a null filename passed on
        // from an expand request.
        if (playlist == null || filename == null || "".equals(filename)) {
            // something is amiss so we cannot do the requested write
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) return;
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in broadcasts, and the preference feeds the static
        // getStatus, so both are updated together.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }
    
    // broadcast information about playlist being saved
    private void broadcastPlaylistSaved(String expandedPlaylistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, expandedPlaylistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = 
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref == null) return;
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the status is stored before the caller goes on to
            // broadcast.
            editor.commit();
        }
    }
    
    // broadcast information about an error or a cancellation
    private void broadcastError(String save_playlist_filename,
            String expanded_playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the current status, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (save_playlist_filename != null) {
            intent.putExtra(EXTRA_FILENAME, save_playlist_filename);
        }
        if (expanded_playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is current status EXPANDING?
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return true if we are currently LOADING or EXPANDING a playlist
     *         otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if we are currently SAVING or EXPANDING a playlist
     *         otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write can finish. Loads and expansions
        // are cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Unless a playlist is being saved, a busy file loader
            // is cancelled.
            if (fileLoader != null && 
                    (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If the expander object has been created and is busy, then
        // cancel it.
        if (expander != null && 
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return; // nothing to do

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default is 86,400,000 ms, which is 24 × 60 × 60 × 1000,
            // or one day.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, max_age_millisecs);
            // Cancellation is checked after loading, so it wins over a playlist that did load.
            if (cancelled || 
                    (fileLoader != null && fileLoader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Successfully loaded playlist.
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // could not successfully load playlist
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {        
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured now because currentPlaylist may be replaced later in this branch.
            // Error broadcasts use this id.
            final String original_id = playlist.id;
            // All four resource ids default to 0. Each one must name a string array, or
            // getStringArray throws Resources.NotFoundException.
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int files_res_id =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean savePlaylistAfterExpanding = 
                    "".equals(savePlaylistFilename) ? false : 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // Use expander to create the expanded playlist
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        // copy the playlist's properties to the expander
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        // The arrays are passed as files, titles, descriptions, track types, which
                        // is not the order they were read.
                        expandedPlaylist = expander.expand(files, titles, 
                                descriptions, track_types).build();
                    }
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original_id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast, and before any
                    // save that follows.
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (savePlaylistAfterExpanding) {
                    savePlaylist(expandedPlaylist, savePlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, original_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // a cancel action received within onHandleIntent 
            // is ignored. onStartCommand has already handled it.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches a job already running on the worker
        // thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any operation in this service.
                cancelled = true;
                if (fileLoader != null) {
                    // The loader is cancelled by setting its state directly, and the loader
                    // reports it through isCancelled.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

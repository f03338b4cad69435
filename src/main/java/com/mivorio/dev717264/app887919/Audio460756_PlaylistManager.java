/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step's progress is kept as a
 * PlaylistStatus, both in the status field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers. The last loaded or expanded playlist is kept
 * in the static sharedPlaylist, which EXPAND and SAVE read, so a LOAD or setSharedPlaylist call
 * must come before them. A CANCEL intent is acted on in onStartCommand on the main thread, by
 * setting flags that the worker checks after loading or expanding.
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

public class Audio460756_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the status, stored under the key "STATUS";
     * getKeyPrefix returns this name followed by a dot.
     */
    public static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_LOADED = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460756.PlaylistManager.broadcast.ERROR";

    // if playlist is older than a day then force re-load
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; this class only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recently created loader, for a load or for a save, so that main-thread code
     * can mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set here; error and not-loaded broadcasts send its name,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance within the process; ACTION_EXPAND and
     * ACTION_SAVE both read it.
     */
    private static Playlist sharedPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    // -------------------------------------------
    // Static Methods
    // -------------------------------------------

    // readStatus() defaults to UNKNOWN if there is no SharedPreferences object or if status is not set
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // The stored string always comes from status.name() in storeStatus, so it matches an
            // enum constant; any other value would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }
    
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio460756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
        // this extra gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // -------------------------------------------
    // Getters
    // -------------------------------------------

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status rather than the live field, so they work from
        // any component without a service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving below.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio460756_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio460756_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast helper depends on this instance, and onCreate runs before any intent is
    	// handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the save job, so it is left alone and
        // the save can finish.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy, which is the only way a
        // cancel can reach a running job, because queued intents are handled one by one. The
        // intent still goes to super and is later handled by the empty ACTION_CANCEL branch.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(expander != null) {
            	expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so pollers see the request at
            // once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit is the one-day constant.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and it returns
            // non-null only in the FRESH case.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading, so a playlist that was read before a cancel
            // arrived is thrown away. An expander cancelled by an earlier intent also counts here.
            if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if(playlist != null) {
                    if(playlist != null) {
                        sharedPlaylist = playlist;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    // Carries the status that loadPlaylist left, so receivers can tell STALE from
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
        	// Expands whatever playlist was last stored; if none has been loaded, the request ends
        	// in ERROR_EXPANDING with no ids.
        	Playlist playlist = sharedPlaylist;
            if(playlist != null) {
                Playlist expandedPlaylist = null;
                final String playlistId = playlist.playlistId;

                // The four resource ids default to 0, which is not a valid resource, so
                // getStringArray throws Resources.NotFoundException unless the caller supplies all
                // of them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so saving then runs and ends in ERROR_SAVING;
                // only an empty string turns saving off.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that is already pending skips
                // the work.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                    

                } else if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Stored in the field before expanding, so onStartCommand or onDestroy can
                        // cancel it partway through.
                        expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                        if(expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // Copies the source playlist's metadata onto the expander, so the
                            // built playlist keeps the same name, media type, pattern and options.
                            expander.name = playlist.name;
                            expander.mediaType = playlist.mediaType;
                            expander.pattern = playlist.pattern;
                            expander.options = playlist.options;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation takes priority, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before sharedPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later ACTION_SAVE writes the
                        // expanded version.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    if(saveAfterExpanding) {
                        // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            Playlist playlist = sharedPlaylist;
            
            // Saves whatever playlist is currently shared; a null one ends in ERROR_SAVING.
            savePlaylist(playlist, filename);

        } else if(ACTION_CANCEL.equals(action)) {
            // Cancel handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load succeeds, was not cancelled and is recent enough, and
     * sets the matching status in each case. A cancelled load that did not fail leaves the status
     * at LOADING and returns null, and the caller then records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before the load, so the time the load takes is not counted
                // toward the age.
                long thisTime = System.currentTimeMillis();
                
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long timeDiffMillisec = thisTime - loader.timestamp;
                    // For example, with a limit of 86,400,000 ms and a timestamp two days old, the
                    // difference of 172,800,000 ms is over the limit, so the result is STALE and
                    // null. A timestamp in the future gives a negative difference, which is also
                    // treated as stale.
                    if(maxAgeMillisecs > 0 && (timeDiffMillisec < 0 || timeDiffMillisec > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    
                    // The playlist is read only after the age check passes, so a stale file is
                    // never parsed.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any missing input is reported as ERROR_SAVING with a broadcast and nothing is written;
     * otherwise the outcome is SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one that wraps the playlist, which is why onDestroy
        // checks for SAVING before cancelling the loader.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set only when save returns without throwing IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the persisted value together; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // the value is stored before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Reads EXTRA_STATUS from the field, so each caller sets the error status first; the filename
     * and id extras are left out when they are null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a save succeeds; failures go through broadcastError instead.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

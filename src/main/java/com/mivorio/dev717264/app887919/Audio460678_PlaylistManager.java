/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action begins with getActionPrefix(). Each
 * step records its status in a volatile field and also in SharedPreferences, so the static
 * readStatus helpers can query progress from any component, even when the service is not running.
 * Playlists pass between requests through the static sharedPlaylist: LOAD stores the result,
 * EXPAND reads it and replaces it with the expanded copy, and SAVE writes out whatever it holds.
 * CANCEL is handled on the main thread in onStartCommand by flagging the worker's current loader
 * or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio460678_PlaylistManager extends IntentService {
    /**
     * onHandleIntent and onStartCommand dispatch by comparing the incoming intent action to these
     * strings.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both on incoming request intents and on the outgoing result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; it applies only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each request so that CANCEL and onDestroy reach the loader or expander currently
     * in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * It is only ever set to true, by a CANCEL intent in onStartCommand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and is the hand-off between LOAD,
     * EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;


    public Audio460678_PlaylistManager() {
        super("Audio460678_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
     * maxAgeMillis > 0.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460678_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, on a loader error, when stale, or when the file is missing or
     * unreadable. Status is set for the stale, loader error and exception cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status; onHandleIntent then
                // sees the cancelled loader and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A playlist older than the given max age (in millisecs) is reported as stale.
                long playlistAge = now - loader.timestamp;
                // With the one-day default, a playlist stamped 90000000 ms ago gives 90000000 >
                // 86400000 and is STALE. A timestamp in the future gives a negative age, which is
                // also treated as stale.
                if (maxAgeMillis > 0L && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent publishes the playlist and sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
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
     * Reads the persisted status, so it reflects the last state written by any instance; it
     * returns UNKNOWN when the key was never written. Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success returns
     * early after the SAVED broadcast, and an IOException falls through to the same error path. A
     * null filename is left out of the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	            return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first because broadcastError reads status when it builds the error
        // intent.
        status = value;
        putStatusPref("STATUS", value);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the stored status is current before the caller
                // sends its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Receivers match result broadcasts as this prefix plus "broadcast.PLAYLIST_LOADED",
     * "broadcast.ERROR" and so on.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460678.PlaylistManager.";
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Created in onCreate, which runs before any intent is delivered, so every broadcast path
        // can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // If the loader is still working and we're not saving a playlist, have it cancel what it's doing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // buildLoadIntent sets 0 here, so the one-day default applies only to intents
                // built some other way.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over any result. The
                    // expander check can match an expander left over from an earlier EXPAND in
                    // this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                    		(expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so a receiver
                                // that calls getSharedPlaylist sees it.
                                sharedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Report that the playlist could not be loaded.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell the cause apart.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist to expand is taken from a static field rather than from the intent.
                Playlist srcPlaylist = sharedPlaylist;
                // EXPAND requires a prior LOAD, or a setSharedPlaylist call, to have filled
                // sharedPlaylist.
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = srcPlaylist.id;
                boolean saveAfterExpanding = false;

                // All four ids must name string-array resources, because each is passed to
                // getStringArray.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, since "".equals(null) is false. If the
                // save flag is then set, savePlaylist rejects the null name and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;
                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (srcPlaylist != null) {
                    final Resources res = getResources(); 
                    if (res != null) {
                    	// The expander is built from the source id and name, and the author,
                    	// image, album and genre are copied over before expanding.
                    	expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.author = srcPlaylist.author;
                            expander.imageUrl = srcPlaylist.imageUrl;
                            expander.album = srcPlaylist.album;
                            expander.genre = srcPlaylist.genre;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancellation during expand takes priority over any playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(srcPlaylist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is replaced with the expanded playlist, so a later SAVE
                        // writes the expanded version.
                        sharedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The status then moves EXPANDED → SAVING → SAVED or ERROR_SAVING, after the
                    // expanded broadcast has gone out.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// The playlist to save is taken from a static field rather than from the intent.
            	final Playlist srcPlaylist = sharedPlaylist;
	        	// savePlaylist sets SAVING again when its inputs are valid, and otherwise moves
	        	// straight to ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(srcPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the running request. The intent is still passed to super, and onHandleIntent
     * ignores it when it is dequeued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // When the service stops, onDestroy also cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Each error broadcast carries the current status name. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	savedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(savedIntent);
    }
}

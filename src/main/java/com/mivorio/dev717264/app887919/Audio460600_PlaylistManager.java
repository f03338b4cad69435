/*
 * Loads, expands and saves one playlist as an IntentService, handling one intent at a time on its
 * worker thread and reporting each outcome as a LocalBroadcastManager broadcast. Every status
 * change goes through setStatus, which keeps the status in memory and also commits it to private
 * SharedPreferences. Because of that, static readers such as readStatus and isLoading can be
 * called from other components without a service reference. The current playlist lives in the
 * static sharedPlaylist: a load or setSharedPlaylist must put one there before an expand or save
 * can work, and a successful load or expand replaces it. Cancellation arrives through
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

public class Audio460600_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preferences file holding the SAVED_PREF_STATUS key, whose value is a PlaylistStatus name
     * written by saveStatus.
     */
    private static final String SAVED_PREFS = "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager";
    private static final String SAVED_PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the preferences hold the copy that other components see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Once a cancel intent sets this in onStartCommand it stays true for this instance, so any
     * later load or expand that the instance handles reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives any one service instance and stays reachable through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * The loader and expander are volatile so that the main thread, in onStartCommand or
     * onDestroy, sees the object the worker is currently using when it cancels it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio460600_PlaylistManager() {
        super("Audio460600_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * is positive; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Audio460600_PlaylistManager.ACTION_LOAD,
            null,
            context,
            Audio460600_PlaylistManager.class
        );
        intent.putExtra(Audio460600_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio460600_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a cancelled or failed load, a stale file, a missing file or an I/O error,
     * setting the matching status, except that a cancelled load leaves status at LOADING for
     * onHandleIntent to replace. Example: now = 10000 and a file timestamp of 4000 give an age of
     * 6000, so with maxAge 5000 the result is STALE; a timestamp later than now gives a negative
     * age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is read before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent updates sharedPlaylist
            // or broadcasts the result.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when the key is missing; otherwise the stored name is turned back into the
     * enum, and valueOf throws IllegalArgumentException for any string that is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SAVED_PREFS,
				Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(SAVED_PREF_STATUS)) {
            return  playlistStatus;
        }
        playlistStatus = PlaylistStatus.valueOf(
		 	prefs.getString(SAVED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast. Otherwise it replaces loader with one that wraps the playlist and saves through
     * it. Status stays SAVING during the write, and while it is SAVING onDestroy does not cancel
     * the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here; commit writes the preferences synchronously, so the
     * static readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SAVED_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(SAVED_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(statusKey, playlistStatus.name());
        editor.commit();
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the failure status before calling
     * this; the filename and playlistId extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)  {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING 
			|| playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before the first onHandleIntent runs, because every broadcast method uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running or pending loader is cancelled unless status is SAVING, in which case it is
        // left running; the expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING
			&& loader != null 
			&& (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null 
			&& (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded before the filename is checked, so even a rejected request
            // passes through LOADING on its way to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = 
			 	intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			 	86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // onStartCommand or onDestroy may have cancelled the loader while loadPlaylist ran.
            // That, or an earlier cancel intent, overrides any result with CANCELLED_LOADING.
            if (cancelled 
				|| (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // sharedPlaylist is replaced before the broadcast is sent, so a receiver that
                    // calls getSharedPlaylist gets the new playlist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries NOT_FOUND, STALE or ERROR_LOADING. A loader that only reported failure also
            // gives ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;

        } else if (ACTION_EXPAND.equals(action)) {

            // Expansion works on whatever sharedPlaylist holds; with none, it fails with
            // ERROR_EXPANDING and an error broadcast carrying neither a filename nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Each of the four string-array resource ids reads as 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is off when the filename is empty. A null filename does not equal "", so the
            // extra still decides, and savePlaylist then fails with ERROR_SAVING.
            final boolean saveAfterExpanding = 
				"".equals(filename) ? false
                : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            Resources resources = null;

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null
				|| (resources = getResources()) == null
				|| (expander = new Playlist.PlaylistExpander(
				 	playlist.id, playlist.name)) == null)
            {
                expandedPlaylist = null;
            } else {
                String[] filePaths = 
				 	resources.getStringArray(filesResId);
                String[] titles = 
				 	resources.getStringArray(titlesResId);
                String[] descriptions = 
				 	resources.getStringArray(descsResId);
                String[] trackTypes = 
				 	resources.getStringArray(trackTypesResId);

                // The source playlist's year and display flags are copied onto the expander before
                // it runs.
                expander.year = playlist.year;
                expander.showImages = playlist.showImages;
                expander.showDescriptions = playlist.showDescriptions;
                expander.expand = playlist.expand;

                expandedPlaylist = expander
					.expand(filePaths, titles, descriptions, trackTypes)
					.build();
            }

            // The main thread can cancel the expander while expand runs, and a cancellation takes
            // precedence over any built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // On success the status becomes EXPANDED, sharedPlaylist switches to the expanded
            // playlist and its id is broadcast. With saveAfterExpanding, the same intent then
            // saves it, taking status on to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever sharedPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(sharedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // no-op
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before the intent is queued for the
        // worker, so a cancel can reach a load or expand that is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // under its own conditions.
            stopSelf();
        }

        // The cancel intent is still passed on to be queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

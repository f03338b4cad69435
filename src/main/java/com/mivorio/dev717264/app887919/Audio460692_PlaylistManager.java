/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent sends LOAD, EXPAND and SAVE
 * actions to loadPlaylist, the expander code and savePlaylist, and the resulting playlist is kept
 * in the static loadedPlaylist that the static accessors expose. Every status change goes through
 * setStatus, which keeps the volatile field and a private SharedPreferences entry in step, so
 * readStatus and the is... helpers can check progress from outside the service. CANCEL is acted on
 * in onStartCommand, on the calling thread, so it can flag jobs that are already running.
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

public class Audio460692_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives a single service instance; a successful LOAD or EXPAND
     * replaces it, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change this loader's state on the main thread
     * while onHandleIntent uses it on the worker thread; savePlaylist also reuses this field for
     * the loader that writes the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile for the same reason as the loader: cancellation reaches it from the main thread
     * while expansion runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast read this copy, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; it is checked before expansion starts and after a load
     * finishes.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio460692_PlaylistManager() {
        super("Audio460692_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so any
     * playlist that reads without error counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.LOAD", null, context, Audio460692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers without a handle on
     * the running service can still see its progress; UNKNOWN is returned when nothing has been
     * stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; setStatus stores only name(), which keeps stored values within the
                // constants.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when it is read and fresh, and null otherwise with status
     * NOT_FOUND, ERROR_LOADING or STALE. On a cancelled read, status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the request was
                // handled, not from when the read ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Example: maxAge 86400000 and a stamp 7200000 ms before now gives age
                    // 7200000, which is in range, so the result is FRESH; a stamp 90000000 ms old
                    // gives STALE and a null result.
                    long age = (now - loader.timestamp);
                    // A positive maxAge rejects playlists older than that (or dated in the future)
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.";
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish, but a running or pending load is marked cancelled, and
     * a running or pending expansion is cancelled whatever the status is.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isRunning()) || (loader.isPending())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
	    }
        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can mark the loader and
     * expander that onHandleIntent is using now instead of waiting behind them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // The four array ids default to 0, which is never a valid resource id, so the
                    // EXPAND intent must carry all four or getStringArray below throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename turns off saving after expansion, whatever the flag says.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before this point stops the job before any resources
                    // are read; the error broadcast carries the playlist id but no filename.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // lines below copy its author, image URL, album and genre, so the
                            // expanded playlist keeps that metadata.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;

                                // The four arrays are passed side by side as file names, titles,
                                // descriptions and track types, and build() turns the expander's
                                // result into a new Playlist.
                                final Playlist expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                                newPlaylist = expandedPlaylist;
                            }
                        }
                    }
                    // Cancellation is checked after expansion, so a cancel that arrived
                    // mid-expansion throws the result away instead of publishing it.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
    	            } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion;
                        // loadedPlaylist is switched to the new one only afterwards, just before
                        // the PLAYLIST_EXPANDED broadcast with the new id.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (newPlaylist != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        
                        // Saving runs synchronously on this worker thread after the broadcast, and
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
    	                    savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // goes out with a null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to 86400000 ms, one day, while createLoadIntent
                // always sets 0, which turns the age check off.
                long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even if the read itself succeeded.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist has already notified AudioService by the time the
                            // static field is replaced here and receivers are given the filename
                            // and playlist id.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status left by loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, goes out with the filename so receivers can tell the
                        // cases apart.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // SAVE writes the current static playlist; savePlaylist reports ERROR_SAVING if
                // none is loaded or the filename is null or empty.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a loader built around the playlist; success sets SAVED and broadcasts
     * PLAYLIST_SAVED, while invalid input and an IOException fall through to ERROR_SAVING and an
     * error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy skips cancelling the loader while the
            // status is SAVING.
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

    /**
     * Sets the field first, then the preferences entry that readStatus reads from other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, value.name());
	            // commit writes synchronously on this worker thread, so the stored status is on
	            // disk before the next step or broadcast.
	            editor.commit();
	        }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Takes the status from the field, so callers run setStatus first; a null filename or playlist
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * onHandleIntent picks the request by the intent action. Status changes go through setStatus,
 * which keeps the status in a field and in shared preferences, so static helpers such as
 * readStatus can query it from other components. A successful load or expand stores its result in
 * the static currentPlaylist, which a later EXPAND or SAVE uses as input. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander while the
 * worker thread is still busy.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio460590_PlaylistManager extends IntentService {
    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public Audio460590_PlaylistManager() {
        super("Audio460590_PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread; the shown code never clears
     * cancelled once a CANCEL sets it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirror of the last status passed to setStatus; the error and not-loaded broadcasts read it
     * for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build the same strings.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev717264.app887919.Audio460590.PlaylistManager.";
    }
    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
     * check; without this extra onHandleIntent would use 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio460590_PlaylistManager.class);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
        return i;
    }

    /**
     * Reads the value saveStatus wrote, from the same preferences file and STATUS key, returning
     * UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf expects a name written by saveStatus; any other stored string makes it
                // throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers inspect only the last persisted status, so they show the stage the most recent
     * request reached, not whether the service is still running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every result, including errors, is sent through it from the worker
        // thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any active loader
        if ((status != PlaylistStatus.SAVING) && playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // A loader that belongs to a save in progress is left alone, so only a pending or
            // running load is marked cancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander, by contrast, is cancelled whatever the status is.
        if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        // And finally clean up
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, loads the file, then ends with PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or ERROR.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once; the ERROR broadcast then carries no filename
                // when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // If cancelled then send the error broadcast and return
                    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // Send resulting broadcast
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is updated before the broadcast goes out, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left in status: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist; its
                // id is read here so the cancel and error broadcasts below can carry it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = Audio460590_PlaylistManager.currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.playlistId;
                // Callers must supply all four string-array ids; a missing one defaults to 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.playlistId);
                    return;
                } else if (originalPlaylist != null) {
                    // Lookup resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that a CANCEL arriving on the main thread, or
                        // onDestroy, can stop it mid-expand.
                        this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.name);
                        if (this.playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The original's name, folder, format and sort order are copied so the
                            // expanded playlist keeps them.
                            this.playlistExpander.name = originalPlaylist.name;
                            this.playlistExpander.sourceFolder = originalPlaylist.sourceFolder;
                            this.playlistExpander.format = originalPlaylist.format;
                            this.playlistExpander.sortOrder = originalPlaylist.sortOrder;
                            expandedPlaylist = this.playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist built after a cancel is
                // discarded.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Pass the original playlist on to AudioService
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    // Send resulting broadcast
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Save the refreshed playlist
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and sends its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio460590_PlaylistManager.currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for Cancel Intent and handle it immediately
        if (intent!=null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while onHandleIntent is still busy with an earlier request.
            String theAction = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(theAction)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // After stopSelf the service is destroyed, onDestroy runs, and intents still
                // queued are not handled.
                stopSelf();
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Routing every change through here keeps the field and the persisted copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String id, PlaylistStatus status) {
        // Persist the status in shared prefs
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460590.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the cause apart by the STATUS extra, so callers set the status before calling
     * this; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     *
     * @param filename the playlist file to load
     * @param  maxAge If > 0 then the max age to allow for playlist before it is considered perished.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for a cancelled, failed, stale or missing file and leaves the reason in
        // status; only a fresh file is read and returned.
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader==null) return playlist;

        try {
            // Get the current millisecs
            long now = System.currentTimeMillis();
            // now is read before loading, so time spent loading does not add to the age.
            this.playlistLoader.load(this, filename);
            // A cancelled loader yields null without changing the status; a failed one sets
            // ERROR_LOADING.
            if (this.playlistLoader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) return null;
            // Check age if required
            long age = now-this.playlistLoader.timestamp;
            if (maxAge>0 && (age<0 || age>maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Create the playlist
            playlist = this.playlistLoader.readPlaylist(this);
            // FRESH is set only after readPlaylist returns; an IOException from it goes to the
            // catch below and the method returns null.
            this.setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to AudioService
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to get NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING before any loader is
        // created.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Held in the field so a CANCEL in onStartCommand can reach it; onDestroy leaves it alone
        // while status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader==null) return;
        try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sent only after save returns without an IOException, carrying the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
}
